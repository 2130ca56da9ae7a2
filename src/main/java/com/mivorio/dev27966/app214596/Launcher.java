/*
 * Fills a list with the classes named in R.array.activity_000_classes and opens the one tapped.
 * Labels come from each class's activity entry in the package manager; on tap the class is loaded
 * by name and either started as an activity or instantiated and run through its runIntent(Context)
 * method.
 */
package com.mivorio.dev27966.app214596;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists R.array.activity_000_classes and opens the one tapped.
 */
public class Launcher extends ListActivity {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        CharSequence[] labels = new CharSequence[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // A class registered as an activity in this package shows its own label.
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                // Any class not registered as an activity shows the app_store string instead.
                labels[i] = getString(R.string.app_store);
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(classNames[position]);
            // Activity subclasses are started directly; any other class needs a public no-argument
            // constructor and a public runIntent(Context) method.
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a missing class or method, is rethrown unchecked
            // with the class name, ending the app rather than ignoring the tap.
            throw new IllegalStateException(classNames[position], e);
        }
    }
}
