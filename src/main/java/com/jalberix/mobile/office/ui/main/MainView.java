/*
 * Declares what the main screen view must do: show or append messages, send an SMS for a message
 * id, format a time and show loading.
 */
package com.jalberix.mobile.office.ui.main;

import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.ui.mvp.MvpView;

import java.util.List;

public interface MainView extends MvpView {
    void showMessages(List<Message> messages);
    void appendMessages(List<Message> messages, boolean scroll);
    void sendSms(String text, String phone, long id);
    String formatTime(long date);
    void showLoading();
}
