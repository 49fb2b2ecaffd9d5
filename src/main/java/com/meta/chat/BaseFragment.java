/*
 * Abstract fragment base that provides a progress dialog created on first use, toasts for a few
 * status codes, and keyboard hiding. onCreateView caches the application and its context, asks the
 * subclass for its root view, and then calls initData and initViews in that order, so both can use
 * rootView and findView. getService reaches the application's service through the cached app
 * field, which is set only in onCreateView.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ListenerItem;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;
import com.ralsanix.app.R;

public abstract  class BaseFragment extends Fragment {
    /**
     * Assigned in onCreateView; findView works only after that.
     */
    public View rootView;
    public Context appContext;
    public MsApplication app;

    /**
     *  进度对话框
     */
    private Dialog progressDialog;

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示进度
     */
    public void showProgress() {
        // Created on the first call and reused afterwards, so it stays bound to the activity that
        // was current at that first call.
        if(progressDialog==null) {
            progressDialog= createProgressDialog(getActivity(), "加载中……");
        }
        progressDialog.show();
    }

    /**
     * 隐藏进度
     */
    public void dismissProgress() {
        // Does nothing when showProgress was never called.
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 创建进度用对话框。
     * @param context 上下文
     * @param msg 文字
     * @return 进度对话框
     */
    private Dialog createProgressDialog(Context context, String msg) {
        // 初始化对话框视图。
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_progress, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.rotate);

        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局

        return loadingDialog;

    }

    /**
     * 根据返回值信息，显示错误信息。
     */
    public void showStatusMessage(int status) {
        // Only 4, 11 and 12 produce a message; every other status is ignored.
        switch (status) {
            case 4:
                showToast("没有数据！");
                break;
            case 11:
                showToast("网络错误！");
                break;
            case 12:
                showToast("网络超时!");
                break;
            default:
        }
    }

    public abstract void initData();

    /**
     * 窗口布局代码。
     * @return 布局视图
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    public abstract void initViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the fragment to be attached and the application to be an MsApplication, or this
        // cast fails.
        app = (MsApplication) getActivity().getApplication();
        appContext = getActivity().getApplicationContext();

        rootView = createContentView(inflater, container);

        // Runs after rootView is assigned, so subclasses can look up views in initData.
        initData();
        initViews();

        return rootView;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * 获取可用的服务。
     * @return 服务对象。
     */
    public MsService getService() {
        // app is null until onCreateView runs, so this must not be called before it.
        return app.getService();
    }


    public ListenerItem[] getTabs() {
        // The default is an empty array; subclasses may override it to supply tabs.
        return new ListenerItem[0];
    }

    /**
     * 隐藏输入键盘。
     */
    public void hideKeyboard() {
        // Needs a focused view with a window token; without one, nothing happens.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
