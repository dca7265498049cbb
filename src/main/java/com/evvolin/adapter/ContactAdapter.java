/*
 * Shows a list of Contact entries as rows with a letter header, a one-character avatar, name,
 * phone and a selected or unselected icon. It also acts as a SectionIndexer keyed on the first
 * character of each contact's sort letter. setContacts, selectAll and deselectAll change the list
 * or each Contact's selected flag, then call notifyDataSetChanged so the list redraws. getView
 * pairs getSectionForPosition with getPositionForSection so a letter header appears once, at the
 * first row with that letter; rows sharing a letter form one group only if the list is ordered by
 * it.
 */
package com.evvolin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evvolin.R;
import com.evvolin.util.Contact;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer{

    private Context context;
    private List<Contact> contacts;

    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    /**
     * Replaces the list reference without copying it, then refreshes the views; the old list is no
     * longer read.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Sets the flag on each Contact object itself, so the selection lives in the data, not only in
     * the visible rows.
     */
    public void selectAll() {
        for (Contact contact : contacts) {
            contact.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (Contact contact : contacts) {
            contact.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.multi_contact_item, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.contact_item_imageView);
            viewHolder.divider = convertView.findViewById(R.id.contact_item_view);
            viewHolder.showNameView = (TextView) convertView.findViewById(R.id.contact_item_show_name);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_item_tv_name);
            viewHolder.phoneView = (TextView) convertView.findViewById(R.id.contact_item_tv_phone);
            viewHolder.characterView = (TextView) convertView.findViewById(R.id.contact_item_character);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Contact contact = contacts.get(position);
        // Sections are character codes. A sort letter "B" gives section 66, and
        // getPositionForSection(66) returns the index of the first contact whose letter
        // upper-cases to B. Only the row at that index shows the header, with its divider hidden;
        // later B rows hide the header and show the divider.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.characterView.setVisibility(View.VISIBLE);
            viewHolder.divider.setVisibility(View.INVISIBLE);
            viewHolder.characterView.setText(contact.getSortLetter());
        } else {
            viewHolder.characterView.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        String name = contact.getName();
        // The avatar text is the name's last character, for example "Anna" gives "a"; the name
        // must be non-null and non-empty for substring to succeed.
        viewHolder.showNameView.setText(name.substring(name.length() - 1));
        viewHolder.nameView.setText(name);
        viewHolder.phoneView.setText(contact.getPhone());
        // Both branches set the icon, so a recycled row never keeps the previous contact's
        // selection state.
        if (contact.isSelected()) {
            viewHolder.imageView.setBackgroundResource(R.mipmap.contact_selected);
        } else {
            viewHolder.imageView.setBackgroundResource(R.mipmap.contact_unselect);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
        View divider;
        TextView characterView, showNameView, nameView, phoneView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Scans from the top on every call, so cost grows with list size, and returns -1 when no
        // contact's upper-cased first character equals the section code.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getSortLetter();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the raw first character as an int, without upper-casing it; the sort letter must
        // be non-empty.
        return contacts.get(position).getSortLetter().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
