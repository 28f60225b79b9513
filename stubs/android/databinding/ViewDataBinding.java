/*
 * Keeps only the root view it was given; no bindings run.
 */
package android.databinding;

import android.view.View;

/**
 * Stand-in for android.databinding.ViewDataBinding of the Android data-binding library, which is
 * not served from Maven Central in a usable form. Only the members this app uses: the root view
 * and setVariable.
 */
public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);
}
