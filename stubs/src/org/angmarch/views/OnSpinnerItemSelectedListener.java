/*
 * Stand-in for the NiceSpinner library's listener (org.angmarch.views), which no registry serves.
 */
package org.angmarch.views;

import android.view.View;

public interface OnSpinnerItemSelectedListener {
    void onItemSelected(NiceSpinner parent, View view, int position, long id);
}
