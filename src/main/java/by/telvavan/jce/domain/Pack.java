/*
 * Holds a pack keyed by id: data bytes and signed bytes, each with its own file name.
 */
package by.telvavan.jce.domain;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(exclude = {"data", "signed"})
public class Pack {

    private String id;
    private byte[] data;
    private String nameDataFile;
    private byte[] signed;
    private String nameSignedFile;

    // Only id is set here; the other fields start as null.
    public Pack(String id) {
        this.id = id;
    }

}
