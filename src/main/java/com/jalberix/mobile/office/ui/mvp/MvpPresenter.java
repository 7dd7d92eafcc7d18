package com.jalberix.mobile.office.ui.mvp;

/**
 * Holds at most one view. Callers attach it before use and detach it when it goes away, so the
 * presenter keeps no reference afterwards.
 */
public class MvpPresenter<T extends MvpView> {

    private T view;

    /**
     * stores the view this presenter works with
     * */
    public void attachView(T mvpView) {
        view = mvpView;
    }

    /**
     * drops the reference to the view
     * */
    public void detachView() {
        view = null;
    }

    /**
     * @return
     * true if a view is attached
     * */
    public boolean isViewAttached() {
        return view != null;
    }

    /**
     * @return
     * the attached view, or null
     * */
    public T getView() {
        return view;
    }

    /**
     * @throws ViewNotAttachedException if the view is null
     */
    public void checkViewAttached() {
        // Lets callers fail early with a readable message instead of a NullPointerException later.
        if (!isViewAttached()) {
            throw new ViewNotAttachedException();
        }
    }

    public static class ViewNotAttachedException extends RuntimeException {
        public ViewNotAttachedException() {
            super("Please call Presenter.attachView(Mvp) before requesting data to the Presenter");
        }
    }
}
