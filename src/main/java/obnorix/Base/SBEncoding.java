package obnorix.Base;

import java.util.Base64;

public final class SBEncoding {
    private SBEncoding() {
    }

    /**
     * Base64 of input into out[0] (MIME lines when wrapLines). When out[0] is shorter than
     * outSize[0] or than the text, outSize[0] gets the needed size and false is returned.
     */
    public static boolean base64Encode(byte[] input, byte[][] out, int[] outSize, boolean wrapLines) {
        byte[] text = (wrapLines ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(SBBufferUtils.cloneArray(input));
        if (outSize[0] < text.length || out[0] == null || out[0].length < text.length) {
            outSize[0] = text.length;
            return false;
        }
        System.arraycopy(text, 0, out[0], 0, text.length);
        outSize[0] = text.length;
        return true;
    }
}
