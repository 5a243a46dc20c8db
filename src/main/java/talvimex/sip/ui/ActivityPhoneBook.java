/*
 * Lists the device contacts with an alphabet bar and a search box. Every text change reloads the
 * list: all contacts for an empty query, or name matches for anything else. Tapping a contact that
 * shows a number hands that number to TabHomeActivity and closes the screen. A contact without a
 * shown number goes through the ContactsWrapper number picker instead. The delete button removes
 * one character from the search text at a time.
 */
package talvimex.sip.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.solreren.hidecall.R;

import java.util.List;

import talvimex.sip.contacts.ContactsWrapper;
import talvimex.sip.ui.utils.ActionModeCallbackInterceptor;
import talvimex.sip.ui.utils.QuickAlphabeticBar;
import talvimex.sip.utils.StringTools;

public class ActivityPhoneBook extends MyBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView personList = null;
    private QuickAlphabeticBar alpha;
    private EditText search_view;
    /**
     * Replaced by a new ContactsAdapter on every setAdapter call.
     */
    private BaseAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_phonebook);
        viewInit();
        // Any exception while loading is swallowed, leaving the list without an adapter.
        try {
            // 从设备获取所有联系人到一个ArrayList中
            List<ContentValues> arrCon = ContactsWrapper.getInstance().getAllContactsList(this);
            // Both branches set the count hint. With zero contacts no adapter or click listener is
            // set until the search text changes.
            if (arrCon.size() > 0) {
                setAdapter(arrCon);
                personList.setOnItemClickListener(this);
                search_view.setHint(getString(R.string.contacts_num, arrCon.size() + ""));
            } else {
                search_view.setHint(getString(R.string.contacts_num, arrCon.size() + ""));
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 隐藏首字母的显示内容
     */
    public void hideAlphaIndex() {
        if (alpha != null) {
            alpha.setDialogTextVisible(false);
        }
    }

    @Override
    public void onPause() {
        // 暂停，隐藏首字母
        hideAlphaIndex();
        super.onPause();
    }

    protected void viewInit() {
        super.viewInit();
        showBackButton();
        personList = this.findViewById(R.id.listView);
        alpha = this.findViewById(R.id.fast_scroller);
        // 搜索框
        search_view = this.findViewById(R.id.edit_input_number);
        search_view.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // An empty query reloads all contacts; otherwise contacts are filtered by name.
                // When nothing matches, the list is emptied.
                String name = search_view.getText().toString();
                List<ContentValues> arrCon;
                if (StringTools.isNull(name)) {
                    arrCon = ContactsWrapper.getInstance().getAllContactsList(ActivityPhoneBook.this);
                } else {
                    arrCon = ContactsWrapper.getInstance().getContactsList(ActivityPhoneBook.this, name);
                }
                // Each keystroke builds a fresh adapter and re-runs the alpha bar setup in
                // setAdapter.
                setAdapter(arrCon);
                personList.setOnItemClickListener(ActivityPhoneBook.this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // 删除搜索框内容
        findViewById(R.id.search_del).setOnClickListener(this);
        // 添加联系人
        findViewById(R.id.btn_add_contact).setOnClickListener(this);
        // Long-click is off, and when isCompatible(Build.VERSION_CODES.M) holds, the selection action mode goes to
        // ActionModeCallbackInterceptor.
        search_view.setLongClickable(false);
        if (MyApplication.isCompatible(Build.VERSION_CODES.M)) {
            search_view.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
        }
    }

    private void setAdapter(List<ContentValues> list) {
        // The adapter receives the alpha bar and search box. The bar is then bound to the v_list
        // view and the ListView and made visible.
        adapter = new ContactsAdapter(this, list, alpha, search_view);
        personList.setAdapter(adapter);
        alpha.init(findViewById(R.id.v_list));
        alpha.setListView(personList);
        alpha.setVisibility(View.VISIBLE);
    }

    /**
     * 点击事件
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Each row's tag must be a ContactsAdapter.ViewHolder for this cast to work.
        ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder) view.getTag();
        String cId = holder.contactId;
        String number = holder.number.getText().toString();
        // 当前联系人下只有一个号码
        if (!StringTools.isNull(number)) {
            String cName = holder.name.getText().toString();
            // A contact displayed with this name dials the fixed number given here instead of its
            // own.
            if (cName.equals("客服")) {
                TabHomeActivity.setNumberToDial("10086");
            } else {
                TabHomeActivity.setNumberToDial(number);
            }
            this.finish();
            return;
        }
        // 当前联系人下有多个号码
        final Context context = view.getContext();
        // An empty shown number hands the contact id to the picker, whose callback sends the
        // chosen number to the dialer and closes the screen.
        ContactsWrapper.getInstance().treatContactPickerPositiveResult(context, cId, new ContactsWrapper.OnPhoneNumberSelected() {
            public void onTrigger(String numberSelected) {
                TabHomeActivity.getInstance().setAddressAndGoToDialer(numberSelected);
                ActivityPhoneBook.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_contact: // 添加联系人
                ContactsWrapper.getInstance().addContact(this, "");
                break;
            case R.id.search_del: // 删除搜索框内容
                String str = search_view.getText().toString();
                if (!StringTools.isNull(str)) {
                    // Removes only the last character, e.g. "abc" becomes "ab". Setting the text
                    // fires the TextWatcher, which filters the list again.
                    String newStr = str.substring(0, str.length() - 1);
                    search_view.setTextKeepState(newStr);
                }
                break;
        }
    }
}
