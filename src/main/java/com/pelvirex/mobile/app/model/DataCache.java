/*
 * Keeps in-memory lists of mobile numbers, internal numbers, phone numbers, default phone numbers
 * and dialing rules, and persists three of them as Java-serialized files in the app's files
 * directory. Setters for mobile numbers, phone numbers and dialing rules write to disk at once;
 * their getters read the file back whenever the in-memory list is empty. init must run before any
 * getter, since every list starts null. reset re-runs init, which replaces the four number lists
 * with empty ones but keeps the dialing rules. Read and write errors are caught and dropped, so
 * callers get an empty or unchanged list rather than an exception.
 */
package com.pelvirex.mobile.app.model;

import com.pelvirex.mobile.app.PelviRexApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DataCache implements Serializable {

    /**
     * One file name per persisted list, all resolved under the same directory by getFilePath.
     */
    public static final String CACHE_DIALING_RULES = "dialing_rules.cache";
    public static final String CACHE_LOCAL_ACCESS_NUMBERS = "local_access_numbers.cache";
    public static final String CACHE_CONTACTS_NUMBERS = "contacts_numbers.cache";

    protected ArrayList<String> mMobileNumbers;
    protected ArrayList<String> mInternalNumber;
    protected ArrayList<String> mPhoneNumbers;
    protected ArrayList<String> mPhoneNumbersDefault;
    protected ArrayList<DialingRules> mDialingRules;

    public ArrayList<String> getMobileNumbers() {
        // An empty list counts as not loaded, so while the cache file is missing or holds an empty
        // list, every call goes back to the disk.
        if (mMobileNumbers.size() == 0) {
            mMobileNumbers = loadDataFromCache(FileType.FILE_CONTACTS_NUMBERS, DataCache.CACHE_CONTACTS_NUMBERS);
        }
        return mMobileNumbers;
    }

    public void setMobileNumbers(ArrayList<String> mobileNumbers) {
        // Memory is updated before the write, so if the write fails the new list is still served
        // for the rest of the session.
        mMobileNumbers = mobileNumbers;
        saveDataToCache(FileType.FILE_CONTACTS_NUMBERS, DataCache.CACHE_CONTACTS_NUMBERS, mobileNumbers);
    }

    public ArrayList<String> getInternalNumber() {
        return mInternalNumber;
    }

    public void setInternalNumber(ArrayList<String> internalNumber) {
        // Kept only in memory; nothing here writes internal numbers to a file.
        mInternalNumber = internalNumber;
    }

    public ArrayList<String> getPhoneNumbers() {
        if (mPhoneNumbers.size() == 0){
            mPhoneNumbers = loadDataFromCache(FileType.FILE_LOCAL_ACCESS_NUMBERS, DataCache.CACHE_LOCAL_ACCESS_NUMBERS);
        }
        return mPhoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
        mPhoneNumbers = phoneNumbers;
        saveDataToCache(FileType.FILE_LOCAL_ACCESS_NUMBERS, DataCache.CACHE_LOCAL_ACCESS_NUMBERS, phoneNumbers);
    }

    public ArrayList<String> getPhoneNumbersDefault() {
        return mPhoneNumbersDefault;
    }

    public void setPhoneNumbersDefault(ArrayList<String> phoneNumbersDefault) {
        mPhoneNumbersDefault = phoneNumbersDefault;
    }

    public ArrayList<DialingRules> getDialingRules() {
        if (mDialingRules.size() == 0) {
            // loadRulesFromFile assigns mDialingRules itself rather than returning a list.
            loadRulesFromFile();
        }
        return mDialingRules;
    }

    public void setDialingRules(ArrayList<DialingRules> dialingRules) {
        mDialingRules = dialingRules;
        // Writes the list just assigned, so after a successful write the file holds the last list
        // passed here.
        saveRulesToFile();
    }

    public void init() {
        mMobileNumbers = new ArrayList<String>();
        mInternalNumber = new ArrayList<String>();

        mPhoneNumbers = new ArrayList<String>();
        mPhoneNumbersDefault = new ArrayList<String>();

        // Dialing rules survive init and reset once created, unlike the four number lists above.
        if (mDialingRules == null) {
            mDialingRules = new ArrayList<DialingRules>();
        }
    }

    public void reset() {
        init();
    }

    /**
     * Load dialing rules from the cache file.
     */
    private void loadRulesFromFile() {
        String filePath = getFilePath(FileType.FILE_DIALING_RULES, CACHE_DIALING_RULES);

        if (filePath != null) {
            File file = new File(filePath);

            // With no file, mDialingRules keeps whatever list it already had.
            if (file.exists()) {
                ObjectInputStream ois = null;
                try (FileInputStream fis = new FileInputStream(file)) {
                    ois = new ObjectInputStream(fis);
                    // Expects the single ArrayList written by saveRulesToFile; a corrupt file or
                    // an incompatible class throws, the catch drops it, and the previous list
                    // stays.
                    mDialingRules = (ArrayList<DialingRules>) ois.readObject();
                    ois.close();
                } catch (Exception e) {
                } finally {
                    // Only a stored null can leave the field null here; this restores an empty
                    // list so getDialingRules does not return null.
                    if (mDialingRules == null) {
                        mDialingRules = new ArrayList<DialingRules>();
                    }
                }
            }
        }
    }

    /**
     * Save dialing rules to cache file.
     */
    private void saveRulesToFile() {
        String filePath = getFilePath(FileType.FILE_DIALING_RULES, CACHE_DIALING_RULES);

        if (filePath != null) {
            File file = new File(filePath);
            // FileOutputStream without append truncates the existing file, so each save replaces
            // the whole rule list.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(mDialingRules);
                oos.close();
                oos.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Read array data from cache
     *
     * @param fileType    type of the file type from the predefined enum values
     * @param fileName the name of the cache file
     *
     * @return array list with the cached data
     */
    private ArrayList<String> loadDataFromCache(FileType fileType, String fileName) {
        String filePath = getFilePath(fileType, fileName);
        // Starts as an empty list, so a null path, a missing file or a failed read all return an
        // empty list, not null.
        ArrayList<String> data = new ArrayList<String>();

        if (filePath != null) {
            File file = new File(filePath);

            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    data = (ArrayList<String>) ois.readObject();
                    ois.close();
                } catch (Exception e) {
                } finally {
                    // Covers a file whose stored object was null.
                    if (data == null) {
                        data = new ArrayList<String>();
                    }
                }
            }
        }
        return data;
    }

    /**
     * Write data to cache file
     *
     * @param fileType    type of the file type from the predefined enum values
     * @param fileName the name of the cache file
     * @param numbers array with numbers for saving
     */
    private void saveDataToCache(FileType fileType, String fileName, ArrayList<String> numbers) {
        String filePath = getFilePath(fileType, fileName);

        if (filePath != null) {
            File file = new File(filePath);

            // Truncates any existing file, so the saved list fully replaces the previous one.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(numbers);
                oos.close();
                oos.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns file path based on file type
     *
     * @param fileType type of the file type from the predefined enum values
     * @param fileName the name of the file
     *
     * @return file path
     */
    private String getFilePath(FileType fileType, String fileName) {
        String path = null;
        // A null name gives a null path, and every caller then skips all file work.
        if (fileName == null) {
            return path;
        }
        switch (fileType) {
            case FILE_DIALING_RULES:
                // All three types resolve to the same directory, and the file name tells them
                // apart. For example, "dialing_rules.cache" becomes
                // <filesDir>/dialing_rules.cache. PelviRexApplication.mContext must be set before any
                // cache access.
                path = PelviRexApplication.mContext.getFilesDir() + "/" + fileName;
                break;
            case FILE_LOCAL_ACCESS_NUMBERS:
                path = PelviRexApplication.mContext.getFilesDir() + "/" + fileName;
                break;
            case FILE_CONTACTS_NUMBERS:
                path = PelviRexApplication.mContext.getFilesDir() + "/" + fileName;
                break;
        }
        return path;
    }

    /**
     * The three constants differ only in which switch case they reach in getFilePath, and all
     * three cases build the same kind of path.
     */
    private enum FileType {
        FILE_DIALING_RULES, FILE_LOCAL_ACCESS_NUMBERS, FILE_CONTACTS_NUMBERS
    }

}
