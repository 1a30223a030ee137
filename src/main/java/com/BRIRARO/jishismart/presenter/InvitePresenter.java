/*
 * Presents the invite screen: it loads the device's phone contacts into letter-headed categories,
 * shows them in the activity's list, filters them by phone digits and sends an invite in the
 * background. initContact must run before selectPhone or resetList, because it creates
 * listAdapter, listContacts and listTemp. familyid stays 0 until getFamilyId reads it from the
 * intent, and invite sends whatever value it holds when the task runs.
 */
package com.BRIRARO.jishismart.presenter;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.InviteContract;
import com.BRIRARO.jishismart.model.ContactModel;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.InviteActivity;

import java.util.ArrayList;
import java.util.List;

public class InvitePresenter extends BasePresenter implements InviteContract.Presenter {
    private ListAdapter listAdapter;
    private List<Category> listContacts;
    private List<Category> listTemp;
    private int familyid;

    public InviteActivity getView() {
        return (InviteActivity) super.getView();
    }

    @Override
    public void initContact() {
        // Builds 27 categories in a fixed order: "A" to "Z" from codes 65 to 90, then "其他" last,
        // so that indexOf's fallback lands on the catch-all category.
        listContacts = new ArrayList<>();
        for (int i = 65; i <= 90; i++) {
            listContacts.add(new Category(((char) i) + ""));
        }
        listContacts.add(new Category("其他"));

        Tools tools = new Tools();
        Cursor cursor = getView().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Removes the spaces that contact apps insert, so "138 0000 1111" becomes
            // "13800001111" before it is stored and later searched.
            if (phone.contains(" ")) {
                String phone_temp[] = phone.split(" ");
                phone = "";
                for (String phone_temp2 : phone_temp) {
                    phone += phone_temp2;
                }
            }
            ContactModel contactModel = new ContactModel(name, phone);
            // Picks the category whose header matches the name's pinyin head character, or the
            // trailing "其他" category when none does.
            int index = indexOf(tools.getPinYinHeadChar(name));
            listContacts.get(index).addItem(contactModel);
        }
        cursor.close();

        // drop categories that only hold their header
        for (int i = 0; i < listContacts.size(); i++) {
            Category category = listContacts.get(i);
            if (category.getCount() <= 1) {
                listContacts.remove(category);
                // Steps back because removal shifts the next category into slot i; without this, a
                // neighbouring empty category would be skipped.
                i--;
            }
        }

        listAdapter = new ListAdapter(getView(), listContacts, R.layout.lv_family) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                // Every row item is cast to ContactModel, and its name and number fill the two
                // text views of lv_family.
                ContactModel contactModel = (ContactModel) item;
                TextView tvName = (TextView) helper.getView(R.id.tvItem);
                tvName.setText(contactModel.name);
                TextView tvPhone = (TextView) helper.getView(R.id.tvItemSub);
                tvPhone.setText(contactModel.phoneNumber);
            }
        };

        getView().lvContact.setAdapter(listAdapter);
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked contact's number goes back to the activity to be used for the
                // invite.
                ContactModel contactModel = (ContactModel) listAdapter.getItem(position);
                getView().setPhoneNumber(contactModel.phoneNumber);
            }
        };
        getView().lvContact.setOnItemClickListener(onItemClickListener);
        // The list is empty when every category was pruned, which happens when no contact was
        // read.
        if (listContacts.size() < 1) {
            getView().showEmpty();
        } else {
            getView().hideEmpty();
        }

        listTemp = new ArrayList<>();
        // A single reusable category holds search results; selectPhone refills it rather than
        // creating a new one.
        listTemp.add(new Category("搜索结果"));
    }

    /**
     * Does a linear search comparing each category's item 0 with the letter. With no match it
     * returns the last index, which is 26 while all 27 categories exist, or 0 when at most one
     * category remains.
     */
    private int indexOf(String letter) {
        for (int i = 0; i < listContacts.size(); i++) {
            Category category = listContacts.get(i);
            if (category.getItem(0).equals(letter)) {
                return i;
            }
        }
        return listContacts.size() > 1 ? listContacts.size() - 1 : 0;
    }

    @Override
    public void invite(String phone) {
        // Without a network connection nothing is sent and no message is shown.
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            new InviteTask(phone).execute();
        }
    }

    @Override
    public void selectPhone(String phone) {
        // Clears the previous results first, then keeps each contact whose number contains the
        // query, so "138" matches "13800001111".
        listTemp.get(0).clearItem();
        for (Category category : listContacts) {
            for (Object object : category.mList) {
                ContactModel contactModel = (ContactModel) object;
                if (contactModel.phoneNumber.contains(phone)) {
                    listTemp.get(0).addItem(contactModel);
                }
            }
        }
        // Swaps the adapter's data to the results; resetList swaps the full list back.
        listAdapter.setList(listTemp);
    }

    @Override
    public void resetList() {
        listAdapter.setList(listContacts);
    }

    @Override
    public void getFamilyId(){
        // Falls back to -1 when the intent carries no "familyId" extra.
        familyid = getView().getIntent().getIntExtra("familyId", -1);
    }

    private class InviteTask extends AsyncTask {
        private String username;

        public InviteTask(String username) {
            this.username = username;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and reads familyid at that moment.
            return NetManager.getNetManager().invite(familyid, username);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Checks the view because it may be gone by the time the request returns.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // Maps the reply: "SERVER_EXCEPTION" shows the network error, "success" confirms
                // and closes the screen, "fail" shows the failure text, and any other string is
                // shown as it is.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if (result.equals("success")) {
                    getView().showToast(R.string.invite_succeed);
                    getView().finish();
                } else if ("fail".equals(result)) {
                    getView().showToast(getView().getString(R.string.fail));
                } else {
                    getView().showToast(result);
                }
            }
        }
    }
}
