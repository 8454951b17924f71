/*
 * Spring condition that registers the annotated component only when OSValidator.isUnix() returns
 * true, ignoring context and metadata.
 */
package by.telvavan.jce.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class UnixCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return OSValidator.isUnix();
	}
}
