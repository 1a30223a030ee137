/*
 * Shows a family and its members. View setters take the family name, a head image by URL or
 * resource id, name, username and whether the family is the user's own. The presenter loads and
 * edits the family, invites, exits and transfers it.
 */
package com.BRIRARO.jishismart.contract;

public interface FamilyInfoContract {

    interface View {
        void setFamilyName(String name);

        void setHead(String imgUrl);

        void setName(String name);

        void setUsername(String phone);

        void setIsMyFamily(boolean yes);

        void sethead(int res);

        void showEmpty();

        void hideEmpty();
    }

    interface Presenter {
        void getFamily();

        void getFamilyMember();

        void initFamilyMember();

        void notifyEmpty();

        String getFamilyName();

        void editFamilyName(String familyId);

        void initOnItemClickListener();

        void invite();

        void exit();

        void transferFamily(String id);
    }
}
