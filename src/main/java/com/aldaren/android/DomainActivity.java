/*
 * Base activity that gives subclasses the manager domain string read from app resources.
 */
package com.aldaren.android;

import android.app.Activity;

import com.covrmgr.android.R;

class DomainActivity extends Activity {

    public String getDomain() {
        return getResources().getString(R.string.softserve_prod_manager_domain);
    }
}
