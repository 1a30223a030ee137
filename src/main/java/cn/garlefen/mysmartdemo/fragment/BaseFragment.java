/*
 * Base fragment for the doorbell screens. onCreateView inflates getLayoutId() without attaching it
 * to the container, calls init on that view, then calls loadData, and returns the view.
 */
package cn.garlefen.mysmartdemo.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 门铃模块Fragment基类：inflate(getLayoutId()) -> init(view) -> loadData()
 */
public abstract class BaseFragment extends Fragment {
    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host Context is not an Activity; onDetach sets
        // the field back to null.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        init(view);
        loadData();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public abstract int getLayoutId();

    public abstract void init(View view);

    /**
     * 加载数据，在init之后调用，需要时子类重写
     */
    public void loadData() {
    }
}
