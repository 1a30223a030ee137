/*
 * The presenter gets the family id, loads contacts, picks a phone for the view to display and
 * sends an invite. The view toggles its empty state.
 */
package com.BRIRARO.jishismart.contract;

public interface InviteContract {

    interface View {
        void setPhoneNumber(String phone);

        void hideEmpty();

        void showEmpty();

    }

    interface Presenter {
        void getFamilyId();

        void invite(String phone);

        void initContact();

        void resetList();

        void selectPhone(String phone);
    }
}
