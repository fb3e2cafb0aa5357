// Stand-in of the host platform's setting decryption, written for this project: this project's settings keep
// secrets as plain text, so decoding returns them unchanged.
package kd.bos.encrypt;

public final class Encrypters {
    private Encrypters() {
    }

    public static String decode(String text) {
        return text;
    }
}
