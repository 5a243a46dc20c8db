package talvimex.sip.ui.utils;

/** A control that works on the dialer's address field. */
public interface AddressAware {
    void setAddressWidget(AddressText address);
}
