package com.BRIRARO.jishismart.view.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of the add-gateway screen for an existing family: a spinner of the families the user
 * owns (a gateway can only go into one of them).
 */
public class SelectFamilyFragment extends Fragment {

    private Spinner spinnerFamily;
    private final List<FamilyModel> myFamilies = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_family, container, false);
        spinnerFamily = (Spinner) view.findViewById(R.id.spinnerFamily);
        // Same order as getMyFamilyNames, so a spinner position is an index into myFamilies.
        myFamilies.clear();
        for (FamilyModel familyModel : FamilyManager.getFamilyManager().familyList) {
            if (familyModel.isMyFamily) {
                myFamilies.add(familyModel);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                FamilyManager.getFamilyManager().getMyFamilyNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFamily.setAdapter(adapter);
        return view;
    }

    /**
     * Id of the chosen family, -1 when the user owns none.
     */
    public int getFamilyId() {
        if (spinnerFamily == null) {
            return -1;
        }
        int position = spinnerFamily.getSelectedItemPosition();
        if (position < 0 || position >= myFamilies.size()) {
            return -1;
        }
        return myFamilies.get(position).id;
    }
}
