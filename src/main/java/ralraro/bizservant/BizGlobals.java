/*
 * Plain static fields, with no locking or volatile, that the account code and the service host
 * read and write directly.
 */
package ralraro.bizservant;

/**
 * Account state shared by every BizServant of the process: the uid bound by wnscloud.bind, the
 * pushId from the last push registration, and the app key the registration carries. The service
 * host sets appKey when the client registers.
 */
public class BizGlobals {

    /**
     * Empty means no uid is bound.
     */
    public static String bindUid = "";

    /**
     * Empty means no pushId yet; BizServant.toString writes it without a null check.
     */
    public static String pushId = "";

    /**
     * Null until the first client registration.
     */
    public static String appKey;
}
