/*
 * Finds byte patterns in received buffers while ignoring letter case, and checks two fixed
 * four-byte prefixes. indexOfPattern and findEndOfPattern both go through kmpSearch, which uses a
 * table from buildFailureTable, and both stages compare bytes with bytesMatchIgnoreCase.
 */
package ralraro.proto;

import ralraro.log.Log2;

public class ByteSearch {
    private static String TAG = "BufferUtil";
    private static final byte[] WNS_MAGIC = new byte[] { 119, 110, 115, 0 };

    /**
     * Decodes the bytes with the platform default charset, uppercases the first four characters
     * and compares them with H, T, T, P, so "http" also passes. Null or fewer than four bytes
     * gives false.
     */
    public static boolean isHttpResponse(byte[] respData){
    	if (null == respData || respData.length < 4)
    		return false;
    	String magicStr = new String(respData).substring(0, 4).toUpperCase();
    	if(magicStr.charAt(0)!='H' || magicStr.charAt(1)!='T' 
    			|| magicStr.charAt(2)!='T' || magicStr.charAt(3)!='P'
    		) return false;
        return true;
    }
    
    public static boolean hasMagicHeader(byte[] data) {
        if (null == data || data.length < WNS_MAGIC.length)
            return false;
        return data[0] == WNS_MAGIC[0] && data[1] == WNS_MAGIC[1] && data[2] == WNS_MAGIC[2]
                && data[3] == WNS_MAGIC[3];
    }

    /**
     * Bytes match when they are equal, or when both are letters exactly 32 apart, so 'A' (65)
     * matches 'a' (97).
     */
    public static boolean bytesMatchIgnoreCase(byte a, byte b) {
        return a == b || (Character.isLetter((char) a) && Character.isLetter((char) b) && Math.abs(a - b) == 32);
    }

    public static int indexOfPattern(byte[] arr, byte[] pattern) {
        Log2.debug(TAG, "findFormByte recvData");
        return findEndOfPattern(arr, pattern);
    }

    /**
     * Returns the index just past the match, not its start. For example, "\r\n\r\n" found at index
     * 2 gives 6, and a missing pattern still gives -1.
     */
    public static int findEndOfPattern(byte[] arr, byte[] patt) {
        int i = kmpSearch(arr, patt);
        if (i != -1) {
            i += patt.length;
        }
        return i;
    }

    /**
     * On a mismatch, j falls back to fail[j-1]+1 and i stays put, so no byte of arr is read twice.
     * An empty pattern, or one longer than arr, returns -1.
     */
    public static int kmpSearch(byte[] arr, byte[] patt) {
        int M = arr.length;
        int N = patt.length;
        if (M < N)
            return -1;
        int i = 0;
        int j = 0;
        int[] fail = buildFailureTable(patt);
        if (fail == null)
            return -1;
        while (i < M && j < N) {
            if (bytesMatchIgnoreCase(arr[i], patt[j])) {
                i++;
                j++;
            } else {
                if (j == 0)
                    i++;
                else
                    j = fail[j - 1] + 1;
            }
        }
        return j == N ? i - j : -1;
    }

    /**
     * fail[j] is the end index of the longest proper prefix of patt that also ends at j, or -1 if
     * there is none. For "abab" the table is -1, -1, 0, 1.
     */
    private static int[] buildFailureTable(byte[] patt) {
        int N = patt.length;
        if (N == 0)
            return null;
        int[] fail = new int[N];
        fail[0] = -1;
        for (int j = 1; j < N; j++) {
            int i = fail[j - 1];
            while ((i >= 0) && !bytesMatchIgnoreCase(patt[j], patt[i + 1]))
                i = fail[i];
            if (bytesMatchIgnoreCase(patt[j], patt[i + 1]))
                fail[j] = i + 1;
            else
                fail[j] = -1;
        }
        return fail;
    }

    public static int findHeaderEnd(byte[] data) {
        byte[] HEADER_END = new byte[] { '\r', '\n', '\r', '\n' };
        return indexOfPattern(data, HEADER_END);
    }
    

}
