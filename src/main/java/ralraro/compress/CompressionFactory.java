/*
 * Maps each compression type to one codec instance created at class load, so every caller asking
 * for the same type gets the same shared object back.
 */
package ralraro.compress;

public class CompressionFactory {

    private final static String TAG = CompressionFactory.class.getName();

    private static ZipCodec zipCodec = new ZipCodec();
    private static SnappyCodec snappyCodec = new SnappyCodec();
    private static NoCompression noneCodec = new NoCompression();
    private static GzipCodec gzipCodec = new GzipCodec();

    public enum CompressionType {
        NONE, ZIP, SNAPPY, GZIP;
    }

    /**
     * A null type throws NullPointerException at the switch, and the trailing return only runs for
     * a constant that has no case.
     */
    public static Codec getCodec(CompressionType t) {

        switch (t) {
            case ZIP:
                return zipCodec;
            case SNAPPY:
                return snappyCodec;
            case NONE:
                return noneCodec;
            case GZIP:
                return gzipCodec;
        }
        return noneCodec;
    }
}
