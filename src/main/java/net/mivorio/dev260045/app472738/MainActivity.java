/*
 * Builds the start screen from the app's own manifest. Every activity whose class name begins with
 * the package name plus ".Radio" is kept, with its class name in stationClasses and its label in a
 * parallel titles list. A tap at a position starts the class at that same position.
 */
package net.mivorio.dev260045.app472738;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists every station screen the app holds by its title and opens the one
 * tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Class names in the same order as the list titles, so one list position indexes both.
     */
    private final List<String> stationClasses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager manager = getPackageManager();
        try
        {
            // GET_ACTIVITIES is needed for the activities array to be filled; entries are listed
            // in the order the package info gives them.
            for (ActivityInfo info : manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            {
                // With package p, p.Radio1 is listed while p.MainActivity and p.MivorioActivity
                // are not, so this screen never lists itself.
                if (info.name.startsWith(getPackageName() + ".Radio"))
                {
                    stationClasses.add(info.name);
                    titles.add(info.loadLabel(manager));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always found.
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter holds one title per stationClasses entry, so a tapped position is always in
        // range here.
        startActivity(new Intent().setClassName(this, stationClasses.get(position)));
    }
}
