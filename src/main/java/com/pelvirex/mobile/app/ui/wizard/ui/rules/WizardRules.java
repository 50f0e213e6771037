/*
 * Runs a setup wizard as a chain of steps. startNextStep(Activity) maps the screen that just
 * finished to a step number. startNextStep(int) then either settles that step from the shared
 * static lists and moves on to the next step, or opens a screen where the user chooses, records
 * the step and finishes the current activity. The lists must be set through the static setters
 * before the wizard runs, and null lists count as empty. Choices are written to the current user
 * and saved through the application; a chosen voip line also goes to the database, preferences and
 * the server. startPreviousStep pops the recorded steps to go back.
 */
package com.pelvirex.mobile.app.ui.wizard.ui.rules;

import android.app.Activity;
import android.content.Intent;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIHelper;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.Person;
import com.pelvirex.mobile.app.model.SipDevice;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardAdvancedActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyLocalNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardVoipLineActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.utils.Preferences;
import com.pelvirex.mobile.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class WizardRules {

    /**
     * Step numbers are consecutive, so a settled step advances with currentStep + 1. Each value
     * names the screen that just finished, and its case decides what comes after it; for example
     * STEP_CELL_NUMBER (1) is handled by choosing the local access number.
     */
    private final static int FIRST_STEP = 0;
    private final static int STEP_CELL_NUMBER = 1;
    private final static int STEP_LOCAL_ACESS_NUMBER = 2;
    private final static int STEP_VOIP_LINE = 3;

    /**
     * The lists and selected person below are static, so they are shared even by instances made
     * through the public constructor rather than getInstance.
     */
    private static WizardRules instance;

    private static Person selectedPerson;
    /**
     * Read by startNextStep, where null is treated like an empty list; voipLines is replaced by
     * its filtered copy during the local access step.
     */
    private static ArrayList<String> localAccessNumbers;
    private static ArrayList<SipDevice> voipLines;
    private static ArrayList<String> cellNumbers;

    /**
     * Creates the instance on the first call and returns it afterwards, so the mSteps history
     * lives on across wizard screens.
     */
    public static WizardRules getInstance() {
        if (instance == null) {
            synchronized (WizardRules.class) {
                if (instance == null) {
                    instance = new WizardRules();
                }
            }
        }
        return instance;
    }

    /**
     * Refreshed on every startNextStep(Activity) call; a direct startNextStep(int) call uses
     * whichever user was loaded last.
     */
    private User mUser;
    /**
     * This will contain all peviously visited steps.
     * On every step the current step number is added to the mSteps
     */
    private ArrayList<Integer> mSteps;

    /**
     * Set by startNextStep(Activity); startNextStep(int) opens and finishes screens through it, so
     * the Activity overload must have run at least once before.
     */
    private Activity mLastActivity;

    public WizardRules() {
        this.mUser = PelviRexApplication.get().getCurrentUser();
        mSteps = new ArrayList<Integer>();
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

    public void setSelectedPerson(Person selectedPerson) {
        WizardRules.selectedPerson = selectedPerson;
        // Only the person's name goes to preferences, under SELECTED_PERSON; a null person throws
        // here after the static field has already been set.
        Preferences.getInstance().set("SELECTED_PERSON", selectedPerson.getName());
    }

    public static ArrayList<String> getLocalAccessNumbers() {
        return localAccessNumbers;
    }

    public static void setLocalAccessNumbers(ArrayList<String> localAccessNumbers) {
        WizardRules.localAccessNumbers = localAccessNumbers;
    }

    public static ArrayList<SipDevice> getVoipLines() {
        return voipLines;
    }

    /**
     * The HashSet removes duplicates according to SipDevice equality, and the sort then puts them
     * in SipDevice natural order, which replaces the set's arbitrary order.
     */
    public static void setVoipLines(ArrayList<SipDevice> voipLines) {
        Set<SipDevice> uniqueDevices = new HashSet<>(voipLines);
        WizardRules.voipLines = new ArrayList<>(uniqueDevices);
        Collections.sort(WizardRules.voipLines);
    }

    public static void setCellNumbers(ArrayList<String> numbers) {
        // The TreeSet both removes duplicates and sorts by string order, e.g. ["555", "123",
        // "555"] becomes ["123", "555"].
        Set<String> uniqueNums = new TreeSet<String>(numbers);
        WizardRules.cellNumbers = new ArrayList<String>(uniqueNums);
    }

    public static ArrayList<String> getCellNumbers() {
        return WizardRules.cellNumbers;
    }

    /**
     * Main entry point of wizard. This method determine next step based on the
     * activity which is calling it.
     *
     * @param currActivity
     */
    public void startNextStep(Activity currActivity) {

        mLastActivity = currActivity;
        // The instance outlives a sign-in, after which the application may hold another user.
        mUser = PelviRexApplication.get().getCurrentUser();
        // Any other activity type matches no branch, and nothing happens.
        if (currActivity instanceof WizardIntroWalkthrough) {
            this.startNextStep(FIRST_STEP);
        } else if (currActivity instanceof WizardMyCellNumberActivity) {
            this.startNextStep(STEP_CELL_NUMBER);
        } else if (currActivity instanceof WizardMyLocalNumberActivity) {
            this.startNextStep(STEP_LOCAL_ACESS_NUMBER);
        } else if (currActivity instanceof WizardVoipLineActivity) {
            this.startNextStep(STEP_VOIP_LINE);
        }

    }

    /**
     * The method which actually controls the flow.
     *
     * @param currentStep
     */
    public void startNextStep(int currentStep) {

        // Each case either settles its step without a screen and recurses into currentStep + 1, or
        // opens a screen and stops. The chain always ends at STEP_VOIP_LINE, which opens the
        // advanced screen, and values outside 0 to 3 do nothing.
        switch (currentStep) {
            case FIRST_STEP:
                // Clearing the history here gives each run through the wizard a fresh back path.
                mSteps.clear();
                // Check if we have mCellNumbers (My cell numbers)
                if (cellNumbers == null || cellNumbers.size() == 0) {
                    // Go to step 1 = STEP_CELL_NUMBER
                    startNextStep(currentStep + 1);
                } else if (cellNumbers.size() == 1) {
                    // A single cell number is saved without asking the user.
                    saveMyCellNumber(cellNumbers.get(0));
                    startNextStep(currentStep + 1);
                } else {
                    // Try to find device cell number first
                    String deviceNumber = Utils.getDevicePhoneNumber();
                    // Device and list numbers must be equal as strings, so the same number written
                    // in another format does not match, and the picker opens.
                    if (deviceNumber != null && deviceNumber.length() > 0) {
                        for (String number : cellNumbers) {
                            if (number.equals(deviceNumber)) {
                                saveMyCellNumber(deviceNumber);
                                startNextStep(currentStep + 1);
                                return;
                            }
                        }
                    }
                    // Start activity for choosing my cell number
                    Intent myCellNumberIntent = new Intent(mLastActivity, WizardMyCellNumberActivity.class);
                    // NO_HISTORY keeps the wizard screen out of the task back stack once it is
                    // left, so going back relies on the mSteps history.
                    myCellNumberIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mLastActivity.startActivity(myCellNumberIntent);

                    mLastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // This records the screen that is finishing (mLastActivity), not the one being
                    // opened. Leaving the intro records nothing, so back from this picker returns
                    // to the intro.
                    saveLastStep();
                    mLastActivity.finish();
                }
                break;
            case STEP_CELL_NUMBER:
                // Check if we have already Local Access Number
                String selectedCountryPrefix = getSelectedCountryPrefix();
                // A prefix of "0", which saveMyCellNumber stores when no calling code is known, or
                // "1", the fallback of getSelectedCountryPrefix, skips the local access choice.
                if (selectedCountryPrefix == null || selectedCountryPrefix.equals("0")
                        || selectedCountryPrefix.equals("1")) {
                    startNextStep(currentStep + 1);
                } else if (localAccessNumbers == null || localAccessNumbers.size() <= 0) {
                    // We don't have Local access numbers loaded. Continue to next steps
                    startNextStep(currentStep + 1);
                } else if (localAccessNumbers != null && localAccessNumbers.contains(mUser.getLocalAccessNumber())) {
                    // User has Local Number already saved
                    ArrayList<String> currentCountryNumbers = new ArrayList<String>();
                    for (String number : localAccessNumbers) {
                        if (number.startsWith(selectedCountryPrefix)) {
                            currentCountryNumbers.add(number);
                        }
                    }
                    if (currentCountryNumbers.size() == 0) {
                        startNextStep(currentStep + 1);
                    } else if (currentCountryNumbers.size() == 1) {
                        saveUserLocalAccessNumber(currentCountryNumbers.get(0));
                        startNextStep(currentStep + 1);
                    } else {
                        // Start activity for choosing of the Local number
                        Intent myLocalNumberIntent = new Intent(mLastActivity, WizardMyLocalNumberActivity.class);
                        myLocalNumberIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        mLastActivity.startActivity(myLocalNumberIntent);

                        mLastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        saveLastStep();
                        mLastActivity.finish();
                    }

                } else {
                    // We have country code but we don't have a Local number saved in DB
                    mUser.setLocalAccessNumber("");
                    mUser.setLocalAccessNumberFormatted("");
                    selectNumberClosestToUserMobile();
                    startNextStep(currentStep + 1);
                }
                break;
            case STEP_LOCAL_ACESS_NUMBER:
                // Check the list for voip lines
                if (voipLines == null || voipLines.size() <= 0) {
                    Intent voipLinesIntent = new Intent(mLastActivity, WizardVoipLineActivity.class);
                    voipLinesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mLastActivity.startActivity(voipLinesIntent);

                    mLastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    saveLastStep();
                    mLastActivity.finish();
                } else {

                    // Filter lines, so the ones without 'callerIDName' and 'status' are not shown/used
                    ArrayList<SipDevice> personLines = new ArrayList<SipDevice>();
                    for (SipDevice line : voipLines) {
                        if (line != null) {
                            if (line.getDeviceCalleridName() != null
                                    && line.getDeviceStatus() != null) {
                                personLines.add(line);
                            }
                        }
                    }
                    // The filtered copy replaces the shared static list, so later getVoipLines
                    // calls return only lines that have both a caller ID name and a status.
                    voipLines = new ArrayList<SipDevice>(personLines);


                    if (voipLines.size() == 0) {
                        startNextStep(currentStep + 1);
                    } else if (voipLines.size() == 1) {
                        // Auto select if there is one line
                        // Before saving any new line, make sure that the previous one is removed!
                        SipDevice prevLine = DatabaseManager.getInstance().getSelectedVoipLine();
                        // The previously selected line is deleted before the single line is
                        // stored. The new line's device id is saved under CURRENT_SIP_DEVICE_ID,
                        // and its status and token are sent to the server with the flag true.
                        if (prevLine != null) {
                            DatabaseManager.getInstance().deleteVoipLine(prevLine);
                        }

                        SipDevice selectedLine = voipLines.get(0);
                        Preferences.getInstance().set("CURRENT_SIP_DEVICE_ID", selectedLine.getDeviceId());
                        DatabaseManager.getInstance().addVoipLine(selectedLine);
                        APIHelper.updateLineStatusAndTokenOnServer(mLastActivity, selectedLine, true);
                        startNextStep(currentStep + 1);
                    } else {
                        // Start Activity for voip lines
                        Intent voipLinesIntent = new Intent(mLastActivity, WizardVoipLineActivity.class);
                        voipLinesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        mLastActivity.startActivity(voipLinesIntent);

                        mLastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        saveLastStep();
                        mLastActivity.finish();
                    }

                }
                break;
            case STEP_VOIP_LINE:
                // The last step, reached directly or through recursion, always opens
                // WizardAdvancedActivity.
                Intent advancedIntent = new Intent(mLastActivity, WizardAdvancedActivity.class);
                advancedIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mLastActivity.startActivity(advancedIntent);

                mLastActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                saveLastStep();
                mLastActivity.finish();
                break;
        }
    }

    /**
     * Pops the latest recorded step and opens its screen with the slide animation reversed; with
     * empty history it returns to the intro. For example, going intro → cell picker → local picker
     * → voip picker leaves mSteps as [1, 2]. Going back from the voip picker pops 2, opens the
     * local picker and leaves [1].
     */
    public void startPreviousStep(Activity currentActivity) {

        Intent i = null;
        if (mSteps.size() > 0) {
            // Get last element
            int prevStep = mSteps.get(mSteps.size() - 1);
            // Remove it
            mSteps.remove(mSteps.size() - 1);

            switch (prevStep) {
                case STEP_CELL_NUMBER:
                    i = new Intent(currentActivity, WizardMyCellNumberActivity.class);
                    break;
                case STEP_LOCAL_ACESS_NUMBER:
                    i = new Intent(currentActivity, WizardMyLocalNumberActivity.class);
                    break;
                case STEP_VOIP_LINE:
                    i = new Intent(currentActivity, WizardVoipLineActivity.class);
                    break;
            }
        } else {
            // Start initial step
            i = new Intent(currentActivity, WizardIntroWalkthrough.class);
        }
        currentActivity.startActivity(i);
        currentActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        currentActivity.finish();
    }

    /**
     * We save the last visited step so we can use it for going one step back
     */
    private void saveLastStep() {

        // The intro and advanced screens push nothing, so every pushed value is one of the three
        // cases in startPreviousStep.
        if (mLastActivity instanceof WizardMyCellNumberActivity) {
            mSteps.add(STEP_CELL_NUMBER);
        } else if (mLastActivity instanceof WizardMyLocalNumberActivity) {
            mSteps.add(STEP_LOCAL_ACESS_NUMBER);
        } else if (mLastActivity instanceof WizardVoipLineActivity) {
            mSteps.add(STEP_VOIP_LINE);
        }
    }

    private void saveMyCellNumber(String number) {

        // Save current cell number
        String countryPrefix = Utils.getCountryCallingCode(PelviRexApplication.get());
        // The change check must run before the number is overwritten. A changed number clears the
        // local access number so the next step chooses it again.
        boolean changed = !number.equals(mUser.getCLIIdentify());
        mUser.setCLIIdentify(number);
        if (countryPrefix != null && countryPrefix.length() > 0) {
            // The prefix comes from the device's calling code, not from the chosen number. "0"
            // marks it as unknown, which makes the next step skip the local access choice.
            mUser.setCLIdentifyCountryPrefix(countryPrefix);
        } else {
            mUser.setCLIdentifyCountryPrefix("0");
        }
        // In case of a change for My cell number - reset local acess number
        if (changed) {
            mUser.setLocalAccessNumber("");
            mUser.setLocalAccessNumberFormatted("");
        }
        // Save above values
        PelviRexApplication.get().saveUser();
    }


    private String getSelectedCountryPrefix() {
        // The user's stored prefix wins, and the device code and then "1" are used only when it is
        // null. An empty stored prefix is returned as it is, and every number then passes the
        // startsWith filter.
        String selectedCountryPrefix = mUser.getCLIdentifyCountryPrefix();
        if (selectedCountryPrefix == null) {
            String countryPrefix = Utils.getCountryCallingCode(PelviRexApplication.get());
            if (countryPrefix != null && countryPrefix.length() > 0) {
                selectedCountryPrefix = countryPrefix;
            } else {
                selectedCountryPrefix = "1";
            }
        }
        return selectedCountryPrefix;
    }

    private void selectNumberClosestToUserMobile() {
        // Matching is tried only when the user has a cell number, going by isEmptySet; a null or
        // empty match leaves the local number cleared.
        if (!mUser.isEmptySet(mUser.getCLIIdentify())) {
            String matched = Utils.findMatchedNumberByMobile(mUser.getCLIIdentify(), localAccessNumbers);
            if (matched != null && matched.length() > 0) {
                saveUserLocalAccessNumber(matched);
            }
        }
    }

    private void saveUserLocalAccessNumber(String number) {
        //Local Number is here
        mUser.setLocalAccessNumber(number);
        // The formatted value is the raw number with "+" in front, e.g. "441234" becomes
        // "+441234".
        String formatted = String.format("+%s", number);
        mUser.setLocalAccessNumberFormatted(formatted);

        // Save above data
        PelviRexApplication.get().saveUser();
    }

}
