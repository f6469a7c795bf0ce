/*
 * Shows live sensor readings and lets the user step through the numbered samples of the current
 * project, recording new ones or, through a pop-up menu, replacing or deleting existing ones. The
 * sequence-number box drives everything: each edit parses the number, reloads that sample with
 * updateCurrentProject and sets currentSample. Whether currentSample is null decides if the store
 * button records or opens the menu. The project, connection flag and sensor values are read from
 * static fields on MainActivity, and samples are stored through SampleDataSource. The main layout
 * stays hidden until projectLoaded is called.
 */
package com.melvevik.cell.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ProjectFragment extends Fragment implements TextWatcher, QuickAction.OnActionItemClickListener {

    private Context mContext;			// context
    private TextView realPotential;     // text view to display real potential
    private TextView realTemp;          // text view to display real temperature
    private LinearLayout mainLayout;    // main layout of project tab
    private TextView noProjectText;     // text view to display no project

    private EditText sampleSeqNumber;   // edit text listens for new sample sequence number entered by user
    private TextView samplePotential;   // text view to display potential of a sample on DB
    private TextView sampleTemperature; // text view to display temperature of a sample on temp DB
    private TextView projectTotalSample;// text view to display total number of samples
    private EditText sampleComment;     // edit text to display sample description
    private ImageButton storeButton;    // button to store current sample into DB

    private Resources res;
    /**
     * Starts at 1; the previous button never takes it below 1.
     */
    private int currentSampleSeqNumber = 1; // current sample sequence number
    /**
     * Null when no sample exists at the current number; this switches the store button between
     * recording and the change menu.
     */
    private Sample currentSample = null; // chosen sample
    public SampleDataSource sampleDS;

    /**
     * Action ids for the pop-up menu items, matched in onItemClick.
     */
    private final static int DELETE = 1;
    private final static int RETURN = 2;
    private final static int REPLACE = 3;

    private QuickAction mQuickAction = null;

    @Override
    public void onPause() {
        super.onPause();
        sampleDS.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        sampleDS.open();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_project, container, false);

        res = getActivity().getResources();
        // Created here, so onPause and onResume can use it only after the view exists.
        sampleDS = new SampleDataSource(getActivity());

        sampleSeqNumber = (EditText) rootView.findViewById(R.id.project_sample_sequence);
        samplePotential = (TextView) rootView.findViewById(R.id.project_sample_potential);
        sampleTemperature = (TextView) rootView.findViewById(R.id.project_sample_temperature);
        sampleComment = (EditText) rootView.findViewById(R.id.project_sample_comment);
        storeButton = (ImageButton) rootView.findViewById(R.id.project_store_button);
        projectTotalSample = (TextView) rootView.findViewById(R.id.project_total_sample);

        sampleSeqNumber.addTextChangedListener(this);

        final ActionItem deleteActionItem   = new ActionItem(DELETE, res.getString(R.string.delete), res.getDrawable(R.drawable.delete));
        final ActionItem returnActionItem   = new ActionItem(RETURN, res.getString(R.string.return_cancel), res.getDrawable(R.drawable.back));
        final ActionItem replaceActionItem   = new ActionItem(REPLACE, res.getString(R.string.replace), res.getDrawable(R.drawable.replace));

        mQuickAction 	= new QuickAction(getActivity());
        mQuickAction.addActionItem(deleteActionItem);
        mQuickAction.addActionItem(returnActionItem);
        mQuickAction.addActionItem(replaceActionItem);
        mQuickAction.setAnimStyle(3);

        mQuickAction.setOnActionItemClickListener(this);

        mainLayout = (LinearLayout) rootView.findViewById(R.id.project_main_layout);
        noProjectText = (TextView) rootView.findViewById(R.id.project_no_project);
        // Hidden until a project is loaded; the "no project" text shows instead.
        setEnableMainLayout(false);

        realPotential = (TextView) rootView.findViewById(R.id.project_real_potential);
        realTemp = (TextView) rootView.findViewById(R.id.project_real_temperature);

        // The live readings use a digital-style font loaded from the app assets.
        Typeface digital = Typeface.createFromAsset(getActivity().getAssets(), "fonts/digital/DS-DIGIT.TTF");
        realPotential.setTypeface(digital);
        realTemp.setTypeface(digital);

        // Calls onResume, which opens the sample data source before the fragment uses it.
        onResume();

        return rootView;
    }

    public void updateRealTime() {
        // Shows whatever the latest values are in MainActivity's static fields; it does not read
        // the sensor itself.
        realPotential.setText(String.valueOf(MainActivity.currentSensorValue));
        realTemp.setText(String.valueOf(MainActivity.currentSensorTemp));
    }

    public void resetRealTime() {
        realPotential.setText(R.string.dashdash);
        realTemp.setText(R.string.dashdash);
    }

    public void setEnableMainLayout(boolean enable) {
        if(enable) {
            mainLayout.setVisibility(View.VISIBLE);
            noProjectText.setVisibility(View.GONE);
        } else {
            mainLayout.setVisibility(View.GONE);
            noProjectText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to the next or previous sample number. Saves the current sample's comment first, then
     * changes the text box, which fires onTextChanged and reloads the view. E.g. at 3, next sets
     * "4"; at 1, previous leaves it as it is.
     */
    public void nextPrevPoint(View v) {
        ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(10);
        // An empty box leaves the number and comment as they are.
        if(sampleSeqNumber.getText().toString().length() == 0) return;
        currentSampleSeqNumber = Integer.valueOf(sampleSeqNumber.getText().toString());
        updateSampleComment();
        if(v.getId() == R.id.project_next) {
            sampleSeqNumber.setText(String.valueOf(currentSampleSeqNumber + 1));
        } else if(currentSampleSeqNumber - 1 != 0) {
            sampleSeqNumber.setText(String.valueOf(currentSampleSeqNumber - 1 ));
        }

    }

    /**
     * With no project, shows a warning. With no sample at this number, records a new one from the
     * live readings if the sensor is connected. Otherwise opens the change menu anchored at the
     * pressed view.
     */
    public void storeChangePoint(View v) {
        ((Vibrator)getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(10);
        if(MainActivity.currentProject == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.no_project_selected_create_or_load)
                    .setTitle(R.string.warning)
                    .setNeutralButton(R.string.ok, null)
                    .show();
            return;
        }

        if(currentSample == null) { // record
            if(!MainActivity.mConnected) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.sensor_not_connected)
                        .setTitle(R.string.warning)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        })
                        .show();
                return;
            }
            // store potential, temperature, comment and current time
            Sample object = new Sample();
            object.setProjectId(MainActivity.currentProject.getId());
            object.setNumber(currentSampleSeqNumber);
            object.setPotential((float) MainActivity.currentSensorValue);
            object.setTemp((float) MainActivity.currentSensorTemp);
            // Sample times are stored in whole seconds, like project dates.
            object.setSampleDate(System.currentTimeMillis() / 1000);
            object.setComment(sampleComment.getText().toString());
            sampleDS.add(object);
            Toast.makeText(getActivity(), R.string.sample_stored, Toast.LENGTH_SHORT).show();
            // Reloads the view, which now finds the new sample, sets currentSample and switches
            // the button to the change icon.
            updateCurrentProject();
        } else { // change point
            mQuickAction.show(v);
        }

    }

    /**
     * Loads the sample at the current number and refreshes the totals line. The count is the
     * number of samples, and the last number is the highest sample number. E.g. samples numbered
     * 1, 2 and 5 give a count of 3 and a last number of 5.
     */
    public void updateCurrentProject() {
        if(MainActivity.currentProject == null) return;

        long projectId = MainActivity.currentProject.getId();
        Sample s = sampleDS.getSample(projectId, currentSampleSeqNumber);

        List<Sample> allSampleBySeq = sampleDS.getAllSamplesByProjectId(projectId);
        int maxNumber = 0;
        for(Sample item:allSampleBySeq) {
            if(item.getNumber() > maxNumber) {
                maxNumber = item.getNumber();
            }
        }
        projectTotalSample.setText(res.getString(R.string.sample_number_text)
                .replace("{{sample_size}}", String.valueOf(allSampleBySeq.size()))
                .replace("{{last_sample_number}}", String.valueOf(maxNumber)));
        // No sample here: clears the fields, shows the record icon and clears currentSample, so
        // the next store press records.
        if(s == null) {
            samplePotential.setText(R.string.n_a);
            sampleTemperature.setText(R.string.n_a);
            sampleComment.setText("");
            storeButton.setBackgroundResource(R.drawable.record);
            currentSample = null;
        } else {
            samplePotential.setText(String.valueOf(s.getPotential()) + " " + res.getString(R.string.mv_cse));
            sampleTemperature.setText(String.valueOf(s.getTemp()) + " " + res.getString(R.string.degree_centigrade));
            sampleComment.setText(s.getComment());
            storeButton.setBackgroundResource(R.drawable.change_point);
            currentSample = s;
        }
    }

    /**
     * Saves the edited comment into the current sample, keeping its other values. Called before
     * the number changes, so the text typed for this sample is not lost.
     */
    public void updateSampleComment() {
        if(currentSample == null) return;
        Sample s = new Sample();
        s.setId(currentSample.getId());
        s.setNumber(currentSampleSeqNumber);
        s.setPotential(currentSample.getPotential());
        s.setTemp(currentSample.getTemp());
        s.setSampleDate(currentSample.getSampleDate());
        s.setComment(sampleComment.getText().toString());
        sampleDS.update(s);
    }

    /**
     * Overwrites the current sample with the live sensor readings and the current time, keeping
     * its id and the typed comment.
     */
    public void updateSample() {
        if(currentSample == null) return;
        Sample s = new Sample();
        s.setId(currentSample.getId());
        s.setNumber(currentSampleSeqNumber);
        s.setPotential((float) MainActivity.currentSensorValue);
        s.setTemp((float) MainActivity.currentSensorTemp);
        s.setSampleDate(System.currentTimeMillis()/1000);
        s.setComment(sampleComment.getText().toString());
        sampleDS.update(s);
        Toast.makeText(getActivity(), R.string.sample_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the main layout and starts at sample 1. Setting the text fires onTextChanged, and
     * updateCurrentProject is then called again directly.
     */
    public void projectLoaded() {
        setEnableMainLayout(true);
        currentSampleSeqNumber = 1;
        sampleSeqNumber.setText(String.valueOf(currentSampleSeqNumber));
        updateCurrentProject();
    }

    @Override
    public void onTextChanged(CharSequence string, int start, int before, int count) {
        // An empty box keeps the previous number; otherwise every edit reloads the view for the
        // parsed number.
        if(string.toString().equals("")) return;
        currentSampleSeqNumber = Integer.parseInt(string.toString());
        updateCurrentProject();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * RETURN matches neither branch, so choosing it changes nothing.
     */
    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        if(actionId == DELETE) {
            // delete
            sampleDS.deleteSample(currentSample.getId());
            // After the delete, the reload finds no sample at this number, clears currentSample
            // and shows the record icon.
            updateCurrentProject();
            currentSample = null;
            Toast.makeText(getActivity(), "Sample deleted!", Toast.LENGTH_SHORT).show();
        } else if(actionId == REPLACE) {
            // replace
            updateSample();
            updateCurrentProject();
        }

    }

}
