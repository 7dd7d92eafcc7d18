package com.jalberix.mobile.office.ui.mvp;

/**
 * Marker interface for views driven by an {@link MvpPresenter}.
 */

public interface MvpView {
}
