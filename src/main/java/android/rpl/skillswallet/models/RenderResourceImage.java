/*
 * One render image: an id plus its data, held as a string.
 */
package android.rpl.skillswallet.models;

public class RenderResourceImage {
    /**
     * image id
     */
    public String id;

    public String data;
}
