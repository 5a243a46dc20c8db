/*
 * Two string keys used to put a contact number and a balance into Intent extras.
 */
package talvimex.sip.utils;

/** Intent 的数据键。 */
public class ConstValues {
    public static final String DATA_CONTACT_NUMBER = "data.contact.number";
    public static final String DATA_BALANCE = "data.balance";
}
