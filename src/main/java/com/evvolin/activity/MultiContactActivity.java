/*
 * Lets the user pick several phone contacts and passes their numbers, with message text from the
 * caller, to the system SMS composer. onCreate finds the views and reads the "smsContent" extra.
 * loadContacts then queries the contacts provider on a worker thread, sorts the result and posts
 * back to the main thread. There it either shows an empty state or fills the list and wires the
 * sidebar and item clicks. Selection lives in two places kept in step: each Contact's selected
 * flag, which the adapter shows, and the selectedContacts list, whose size drives the counter.
 */
package com.evvolin.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvolin.R;
import com.evvolin.adapter.ContactAdapter;
import com.evvolin.util.Contact;
import com.evvolin.util.ContactHelper;
import com.evvolin.util.EntryComparator;
import com.evvolin.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述：多联系人选择
 */
public class MultiContactActivity extends Activity implements View.OnClickListener {

    private static Boolean sSelectAllFlag = false;

    /**
     * contacts holds every loaded contact in sorted order and is the adapter's data.
     * selectedContacts holds the same Contact objects that are currently ticked, so adding and
     * removing by object keeps the two lists consistent.
     */
    private List<Contact> contacts, selectedContacts;

    /**
     * currentPinyin is only a scratch value reused for each name in readContacts. selectedNumbers
     * collects the recipient numbers when confirm is pressed.
     */
    private String currentPinyin = null, selectedNumbers = "";

    /**
     * Message body taken from the launching intent and passed on as the sms_body extra.
     */
    private String smsContent = "";

    // 联系人适配器
    private ContactAdapter adapter;

    // 侧边栏
    private SideBar sideBar;

    // 联系人列表
    private ListView contactList;

    private TextView selectedCountView, emptyTipView1, emptyTipView2, totalCountView, sureButton, cancelButton, progressText;

    // 全选图标和空列表图片
    private ImageView selectAllIcon, emptyImage;

    private LinearLayout selectAllLayout;

    private RelativeLayout contactLayout;

    private ContactHelper contactHelper;

    private ProgressBar progressBar;

    private EntryComparator contactComparator;

    /**
     * Created during field initialisation on the main thread, so runnables posted from the loader
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Select-all toggle state: true after the select-all icon was last switched to selected.
     */
    private Boolean allSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_contact);

        initViews();
        // getExtras() must not be null here, so the caller has to supply an extras bundle carrying
        // smsContent.
        smsContent = getIntent().getExtras().getString("smsContent");
        // Created before loading starts, so item clicks and select-all always have a list to
        // update.
        selectedContacts = new ArrayList<Contact>();

        // Returns at once; the list appears later, when the worker thread posts its result.
        loadContacts();
        bindListeners();
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {

        contactHelper = ContactHelper.getInstance();
        contactComparator = new EntryComparator();
        progressText = (TextView) findViewById(R.id.multi_contact_tv_progress);
        sideBar = (SideBar) findViewById(R.id.contact_sidrbar);
        emptyImage = (ImageView) findViewById(R.id.multi_contact_image_view);
        contactList = (ListView) findViewById(R.id.contact_list);
        sureButton = (TextView) findViewById(R.id.main_tv_sure);
        cancelButton = (TextView) findViewById(R.id.main_btn_cancel);
        selectedCountView = (TextView) findViewById(R.id.main_tv_show_num);
        totalCountView = (TextView) findViewById(R.id.main_tv_show_all);
        selectAllIcon = (ImageView) findViewById(R.id.main_iv_multify_select);
        selectAllLayout = (LinearLayout) findViewById(R.id.main_linear_multify);
        contactLayout = (RelativeLayout) findViewById(R.id.multi_contact_relative);
        emptyTipView1 = (TextView) findViewById(R.id.multi_contact_tv1);
        emptyTipView2 = (TextView) findViewById(R.id.multi_contatc_tv2);
        progressBar = (ProgressBar) findViewById(R.id.multi_contact_progress_bar);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {

        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllLayout.setOnClickListener(this);
    }

    /**
     * 在后台线程读取通讯录联系人，完成后在主线程显示列表
     */
    private void loadContacts() {
        // Reading runs off the main thread because readContacts issues one provider query per
        // contact.
        new Thread(new Runnable() {
            @Override
            public void run() {
                contacts = readContacts();
                // Sorted before the adapter is built, so adapter positions and section lookups
                // follow this order; EntryComparator decides it.
                Collections.sort(contacts, contactComparator);
                // adapter is assigned on the worker thread; until then onClick ignores every
                // button except cancel.
                adapter = new ContactAdapter(getApplicationContext(), contacts);
                // Views may only be touched on the UI thread, so all display work is posted
                // through handler.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // With no contacts, the list, sidebar and spinner are hidden and the empty
                        // image plus both tip texts are shown instead.
                        if (contacts.size() == 0) {
                            // 显示为空提示信息
                            emptyImage.setVisibility(View.VISIBLE);
                            sideBar.setVisibility(View.GONE);
                            contactLayout.setVisibility(View.GONE);
                            emptyTipView1.setVisibility(View.VISIBLE);
                            emptyTipView2.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                        } else {
                            // Total shown beside the selected count: with 3 picked out of 120 the
                            // two views read 3 and /120.
                            totalCountView.setText("/" + contacts.size());
                            contactList.setAdapter(adapter);
                            progressBar.setVisibility(View.GONE);
                            progressText.setVisibility(View.GONE);
                            // 设置侧边栏点击监听器
                            sideBar.setOnTouchingCharacterChangedListener(new SideBar.OnTouchingCharacterChangedListener() {

                                @Override
                                public void onTouchingCharacterChanged(String s) {
                                    // Maps the touched sidebar letter to the list position of that
                                    // section; -1 means no contact has that letter, so the list
                                    // does not move.
                                    int position = adapter.getPositionForSection(s.charAt(0));
                                    if (position != -1) {
                                        contactList.setSelection(position);
                                    }
                                }
                            });

                            // 设置列表项ITEM点击监听器
                            contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Toggles the tapped contact. Its flag and its membership in
                                    // selectedContacts change together, so the counter always
                                    // equals the number of ticked rows.
                                    if (!contacts.get(position).isSelected()) {
                                        contacts.get(position).setSelected(true);
                                        selectedContacts.add(contacts.get(position));
                                        selectedCountView.setText(selectedContacts.size() + "");
                                    } else {
                                        contacts.get(position).setSelected(false);
                                        selectedContacts.remove(contacts.get(position));
                                        selectedCountView.setText(selectedContacts.size() + "");
                                    }
                                    // Hands the list back to the adapter so the changed checkmark
                                    // is redrawn.
                                    adapter.setContacts(contacts);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 读取通讯录中联系人信息
     */
    private List<Contact> readContacts() {
        // Builds one Contact per row of the contacts table, holding id, name, every phone number
        // and a sort letter; only id and display name are projected.
        List<Contact> contactList = new ArrayList<Contact>();

        // 查询联系人数据
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

        ContentResolver resolver = this.getContentResolver();
        Cursor contactCursor = resolver.query(uri, projection, null, null, null);
        try {
        // getColumnIndexOrThrow fails immediately if either projected column is absent, rather
        // than reading from column -1.
        int idColumn = contactCursor.getColumnIndexOrThrow(projection[0]);
        int nameColumn = contactCursor.getColumnIndexOrThrow(projection[1]);

        while (contactCursor.moveToNext()) {
            Contact contact = new Contact();

            // 获取联系人的ID
            String contactId = contactCursor.getString(idColumn);
            contact.setId(contactId);

            // 获取联系人的电话号码
            Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
            // count only decides whether to look up the number column; with zero phone rows the
            // read loop never runs, so the default of 0 is never used.
            int count = phoneCursor.getCount();
            int numberColumn = 0;
            if (count > 0) {
                numberColumn = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            }
            while (phoneCursor.moveToNext()) {
                // A contact with several numbers gets each of them added, in cursor order.
                contact.addPhone(phoneCursor.getString(numberColumn));
            }
            // Closed inside the loop, so at most one phone cursor is open at a time.
            phoneCursor.close();

            // 获取联系人的姓名或昵称
            String name = contactCursor.getString(nameColumn);
            contact.setName(name);

            // The sort letter is the upper-cased first character of the pinyin spelling: pinyin
            // starting with "zhang" gives Z, while pinyin starting with a digit or symbol falls
            // into the # group.
            currentPinyin = contactHelper.getPinyin(name);
            String firstLetter = currentPinyin.substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (firstLetter.matches("[A-Z]")) {
                contact.setSortLetter(firstLetter.toUpperCase());
            } else {
                contact.setSortLetter("#");
            }

            // Every freshly read contact starts unticked.
            contact.setSelected(false);
            contactList.add(contact);
        }
        } finally {
            // The main cursor is closed even if reading a row throws.
            contactCursor.close();
        }

        return contactList;
    }

    @Override
    public void onClick(View v) {

        // Until the loader has built the adapter, only cancel does anything; select-all and
        // confirm would otherwise use a null adapter and contacts list.
        if (adapter == null && v.getId() != R.id.main_btn_cancel) {
            return;
        }
        switch (v.getId()) {

            // 点击全选点击事件
            case R.id.main_linear_multify:
                // Select-all toggles. When everything is already selected it clears every flag and
                // the list; otherwise it ticks everything and rebuilds selectedContacts from
                // contacts.
                if (allSelected) {
                    adapter.deselectAll();
                    allSelected = false;
                    selectAllIcon.setBackgroundResource(R.mipmap.contact_unselect);
                    selectedContacts.clear();
                    selectedCountView.setText(selectedContacts.size() + "");
                } else {
                    adapter.selectAll();
                    allSelected = true;
                    selectAllIcon.setBackgroundResource(R.mipmap.contact_selected);
                    // Cleared first so contacts already picked one by one are not added a second
                    // time.
                    selectedContacts.clear();
                    for (int j = 0; j < contacts.size(); j++) {
                        selectedContacts.add(contacts.get(j));
                    }
                    selectedCountView.setText(selectedContacts.size() + "");
                }
                break;

            // 点击取消的点击事件
            case R.id.main_btn_cancel:
                finish();
                break;

            // 点击确定的点击事件
            case R.id.main_tv_sure:
                // Confirm first unticks every row in the data and the adapter, then appends each
                // getPhone() value followed by a semicolon; two contacts with numbers A and B give
                // "A;B;".
                for (int i = 0; i < contacts.size(); i++) {
                    contacts.get(i).setSelected(false);
                    adapter.setContacts(contacts);
                }
                for (int i = 0; i < selectedContacts.size(); i++) {
                    selectedNumbers += selectedContacts.get(i).getPhone() + ";";
                }

                selectAllIcon.setBackgroundResource(R.mipmap.contact_unselect);
                // With nothing selected, a toast is shown and the screen stays open.
                if (selectedContacts.size() == 0) {
                    Toast.makeText(MultiContactActivity.this, "联系人为空,请添加联系人", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedContacts.clear();
                // trim() removes only surrounding whitespace. The sms scheme carries the
                // semicolon-separated numbers as recipients, and the text travels in sms_body.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", selectedNumbers.trim(), null));
                intent.putExtra("sms_body", smsContent);
                startActivity(intent);
                // Finishes after launching the composer, so pressing back does not return to this
                // picker.
                finish();
                break;
        }

    }

}
