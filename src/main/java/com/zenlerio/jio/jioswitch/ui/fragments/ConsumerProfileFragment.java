/*
 * Profile form with a gender radio group and an age radio group. When continue is tapped it hands
 * the chosen pair to the host's ConsumerProfileCallback. Each selection is saved as an int
 * preference keyed by the group's tag, and onCreateView restores the saved ids into the groups so
 * that earlier choices reappear. Continue is enabled only while both groups have a selection, and
 * the shared checked-change listener recomputes this on every change. getGenderValue and
 * getAgeGroupValue map the selected button ids to fixed code strings.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;
import com.zenlerio.jio.jiocore.support.FileLogger;

public class ConsumerProfileFragment extends Fragment {
    private static final FileLogger LOG = FileLogger.getInstance();
    /**
     * Code strings sent in place of the age button ids: ageGroup1 maps to index 0 and so on up to
     * ageGroup4 at index 3.
     */
    private static final String[] ageGroupValues = new String[]{"2501", "2502", "2503", "2504"};
    /**
     * The male button maps to index 0 and the female button to index 1.
     */
    private static final String[] genderValues = new String[]{"3001", "3002"};
    private Button continueButton;
    private RadioGroup genderGroup;
    private RadioGroup ageGroup;
    private ConsumerProfileCallback callback;
    private TextFormatter utils;

    /**
     * Stores the checked button's view id, not its code string, under the key held in the group's
     * tag. It then re-evaluates whether continue may be enabled.
     */
    private android.widget.RadioGroup.OnCheckedChangeListener checkedChangeListener = new android.widget.RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            JioSwitchApplication.recordIntPreference((String) group.getTag(), checkedId);
            boolean validState = ConsumerProfileFragment.this.isFormValid();
            // Guarded because continueButton is null until onCreateView assigns it.
            if (ConsumerProfileFragment.this.continueButton != null) {
                ConsumerProfileFragment.this.continueButton.setEnabled(validState);
            }
        }
    };

    public interface ConsumerProfileCallback {
        void onProfileConfirmed(String gender, String ageGroup);
    }

    public static ConsumerProfileFragment newInstance() {
        return new ConsumerProfileFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                this.callback = (ConsumerProfileCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must " + "implement OnButtonPressedListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        this.utils = TextFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consumer_profile, container, false);
        this.continueButton = this.utils.toButton(view.findViewById(R.id.continueButton), TextFormatter.regularTypeface);
        this.genderGroup = (RadioGroup) view.findViewById(R.id.genderGroup);
        this.ageGroup = (RadioGroup) view.findViewById(R.id.ageGroup);
        // -1 means nothing has been saved, and check(-1) leaves the group with no selection.
        int checkedGender = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.PROFILE_GENDER", -1);
        // check runs before the tag and listener are set, so restoring a saved choice neither
        // fires the listener nor writes the preference again.
        this.genderGroup.check(checkedGender);
        this.genderGroup.setTag("com.zenlerio.jio.jioswitch.PROFILE_GENDER");
        this.genderGroup.setOnCheckedChangeListener(this.checkedChangeListener);
        int checkedAgeGroup = JioSwitchApplication.getIntPreference("com.zenlerio.jio.jioswitch.PROFILE_AGE_GROUP", -1);
        this.ageGroup.check(checkedAgeGroup);
        this.ageGroup.setTag("com.zenlerio.jio.jioswitch.PROFILE_AGE_GROUP");
        this.ageGroup.setOnCheckedChangeListener(this.checkedChangeListener);
        // The initial state follows the restored selections; for example, a saved gender with no
        // saved age group leaves continue disabled.
        boolean validState = isFormValid();
        this.continueButton.setEnabled(validState);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either value is null when its group has no selection.
                String gender = ConsumerProfileFragment.this.getGenderValue();
                String ageGroup = ConsumerProfileFragment.this.getAgeGroupValue();
                ConsumerProfileFragment.LOG.info("ConsumerProfileFragment", "continueButton onClick: gender=" + gender + ", ageGroup=" + ageGroup);
                ConsumerProfileFragment.this.callback.onProfileConfirmed(gender, ageGroup);
            }
        });
        return view;
    }

    /**
     * Valid only when both groups report a checked id other than -1; a group that has not been
     * created yet counts as unchecked.
     */
    private boolean isFormValid() {
        int genderSelection;
        int ageSelection;
        if (this.genderGroup == null) {
            genderSelection = -1;
        } else {
            genderSelection = this.genderGroup.getCheckedRadioButtonId();
        }
        if (this.ageGroup == null) {
            ageSelection = -1;
        } else {
            ageSelection = this.ageGroup.getCheckedRadioButtonId();
        }
        LOG.info("ConsumerProfileFragment", "gender checked? " + (genderSelection != -1) + ", value=" + getGenderValue());
        LOG.info("ConsumerProfileFragment", "age checked? " + (ageSelection != -1) + ", value=" + getAgeGroupValue());
        if (genderSelection == -1 || ageSelection == -1) {
            return false;
        }
        return true;
    }

    private String getGenderValue() {
        String result = null;
        int selectedId;
        if (this.genderGroup == null) {
            selectedId = -1;
        } else {
            selectedId = this.genderGroup.getCheckedRadioButtonId();
        }
        LOG.info("ConsumerProfileFragment", "gender id: " + selectedId);
        // Any id other than the two gender buttons, including -1, leaves result null.
        switch (selectedId) {
            case R.id.genderFemale:
                result = genderValues[1];
                break;
            case R.id.genderMale:
                result = genderValues[0];
                break;
        }
        return result;
    }

    private String getAgeGroupValue() {
        String result = null;
        int selectedId;
        if (this.ageGroup == null) {
            selectedId = -1;
        } else {
            selectedId = this.ageGroup.getCheckedRadioButtonId();
        }
        LOG.info("ConsumerProfileFragment", "age group id: " + selectedId);
        // Any id outside the four age buttons, including -1, returns null.
        switch (selectedId) {
            case R.id.ageGroup1:
                result = ageGroupValues[0];
                break;
            case R.id.ageGroup2:
                result = ageGroupValues[1];
                break;
            case R.id.ageGroup3:
                result = ageGroupValues[2];
                break;
            case R.id.ageGroup4:
                result = ageGroupValues[3];
                break;
        }
        return result;
    }
}
