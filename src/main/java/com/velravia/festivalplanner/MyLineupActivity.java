/*
 * Stores, reads and edits the user's personal timetable for one festival event and keeps its
 * on-screen cells in step. Data lives in the "FestivalApp" SharedPreferences. Under "myTimetable"
 * plus the event id it keeps a JSON array of lineup entries with lineupID, lineupStartTime and
 * lineupEndTime, and under "myLatestTimetable" it keeps a list of events that have a timetable.
 * Every read goes through getMyTimetableArrayJson or getMyLatestTimetableArrayJson, and every
 * write rewrites the whole array. An instance is built with a Context and the owning
 * LineupActivity. That activity supplies the current event id, its lineup cells, and the redraw,
 * counter and notification calls made after edits.
 */
package com.velravia.festivalplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velravia.library.BetterActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLineupActivity extends BetterActivity {
    /**
     * Context used only to open SharedPreferences.
     */
    Context baseContext;
    /**
     * Views of the timetable cells now shown; each is tagged with its lineup id, and setCellColor
     * and deleteCellFromMyTimetable search this list.
     */
    private ArrayList<View> myLineupCells;
    LineupActivity lineupActivity;
    LineupActivity.LineupImageLoader loader;

    public MyLineupActivity(Context context, LineupActivity lineup) {
        baseContext = context;
        myLineupCells = new ArrayList<View>();
        lineupActivity = lineup;
    }

    public ArrayList<View> getMyLineupCells() {
        return myLineupCells;
    }

    /**
     * Returns true when either interval has an endpoint strictly inside the other, or when the
     * starts or the ends are equal. Intervals that only touch do not count: with 20:00-21:00
     * against 21:00-22:00, every check fails and the result is false. Identical intervals match on
     * equal starts. The test is symmetric, so argument order between the two intervals does not
     * matter.
     */
    public boolean checkOverlappingDates(Date localPerfStart, Date localPerfEnd, Date toCompareLocalPerfStart, Date toCompareLocalPerfEnd) {
        boolean overlapcheck = false;
        if (toCompareLocalPerfStart.after(localPerfStart) && toCompareLocalPerfStart.before(localPerfEnd)) {
            overlapcheck = true;

        } else if (toCompareLocalPerfEnd.after(localPerfStart) && toCompareLocalPerfEnd.before(localPerfEnd)) {
            overlapcheck = true;

        } else if (localPerfStart.after(toCompareLocalPerfStart) && localPerfStart.before(toCompareLocalPerfEnd)) {
            overlapcheck = true;

        } else if (localPerfEnd.after(toCompareLocalPerfStart) && localPerfEnd.before(toCompareLocalPerfEnd)) {
            overlapcheck = true;

        } else if (toCompareLocalPerfStart.equals(localPerfStart)) {
            overlapcheck = true;

        } else if (toCompareLocalPerfEnd.equals(localPerfEnd)) {
            overlapcheck = true;

        }

        return overlapcheck;
    }


    /**
     * Returns an empty array when the key is absent, and null when the stored string is not a
     * valid JSON array.
     */
    public JSONArray getMyLatestTimetableArrayJson() {

        SharedPreferences pref = baseContext.getSharedPreferences("FestivalApp", baseContext.MODE_PRIVATE);
        JSONArray jArray = null;
        if (pref.contains("myLatestTimetable")) {
            String responseBody = pref.getString("myLatestTimetable", "");
            try {
                jArray = new JSONArray(responseBody);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            jArray = new JSONArray();
        }
        return jArray;

    }

    /**
     * Each element is turned into its string form, so callers re-parse entries with new
     * JSONObject. A null array from a parse failure yields an empty list.
     */
    public ArrayList<String> getMyLatestTimetableArrayList() throws JSONException {
        JSONArray myTimetableJSON = getMyLatestTimetableArrayJson();
        ArrayList<String> list = new ArrayList<String>();
        if (myTimetableJSON != null) {
            int len = myTimetableJSON.length();
            for (int i = 0; i < len; i++) {
                list.add(myTimetableJSON.get(i).toString());
            }
            return list;
        } else {
            return list;
        }
    }

    public void addEventToLatestList(int id, String eventImageUrl) {
        Log.d("latestLineUps", "addEventToLatestList");
        JSONArray myTimetableJSON = getMyLatestTimetableArrayJson();
        JSONObject jsonObject = new JSONObject();
        try {
            // The event id is stored as a string, because removeEventLatestList matches it with
            // String.equals against Integer.toString of the current id.
            jsonObject.put("eventId", id + "");
            jsonObject.put("eventImageUrl", eventImageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Appends without checking for an existing entry, so calling this twice for one event
        // stores two entries.
        myTimetableJSON.put(jsonObject);
        Log.d("latestLineUps", "myTimetableJSON = " + myTimetableJSON);
        SharedPreferences pref = baseContext.getSharedPreferences("FestivalApp", baseContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("myLatestTimetable", myTimetableJSON.toString());
        editor.commit();
    }

    /**
     * Removes only the first entry whose eventId matches the current event, then rewrites the list
     * even when nothing matched.
     */
    public void removeEventLatestList() {
        String eventId = Integer.toString(lineupActivity.getEventlId());
        Log.d("latestLineUps", "removeEventLatestList");
        try {
            ArrayList<String> list = getMyLatestTimetableArrayList();
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObject = new JSONObject(list.get(i));
                Log.d("latestLineUps", "removeEventLatestList id = " + jsonObject.get("eventId"));

                if (jsonObject.get("eventId").equals(eventId)) {
                    list.remove(i);
                    i = list.size(); // leave the loop
                    Log.d("latestLineUps", "removeEventLatestList id in if = " + eventId);

                }
            }
            writeMyLatestTimetableToFile(list);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONArray built from strings stores each entry as a JSON string rather than an object;
     * readers still work because they call toString and re-parse.
     */
    public void writeMyLatestTimetableToFile(ArrayList<String> list) {
        JSONArray newJsonArray = new JSONArray(list);
        SharedPreferences pref = baseContext.getSharedPreferences("FestivalApp", baseContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("myLatestTimetable", newJsonArray.toString());
        editor.commit();
    }

    /**
     * Key is per event, so each event id has its own timetable; a missing key yields an empty
     * array and bad JSON yields null.
     */
    public JSONArray getMyTimetableArrayJson() {
        int eventId = lineupActivity.getEventlId();
        SharedPreferences pref = baseContext.getSharedPreferences("FestivalApp", baseContext.MODE_PRIVATE);
        JSONArray jArray = null;
        if (pref.contains("myTimetable" + eventId)) {
            String responseBody = pref.getString("myTimetable" + eventId, "");
            try {
                jArray = new JSONArray(responseBody);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d("latestLineUps", "addEventToLatst1 ");
            jArray = new JSONArray();
        }
        return jArray;

    }

    public ArrayList<String> getMyTimetableArrayList() throws JSONException {
        JSONArray myTimetableJSON = getMyTimetableArrayJson();
        ArrayList<String> list = new ArrayList<String>();
        if (myTimetableJSON != null) {
            int len = myTimetableJSON.length();
            for (int i = 0; i < len; i++) {
                list.add(myTimetableJSON.get(i).toString());
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * Deletes the first entry whose lineupID equals id and saves the list. The owning activity
     * then redraws the timetable. When the timetable becomes empty, both the stored key and the
     * event's entry in the latest list are removed.
     */
    public void deleteFromMyTimetable(String id) throws JSONException {

        ArrayList<String> list = getMyTimetableArrayList();

        for (int i = 0; i < list.size(); i++) {

            JSONObject jsonObject = new JSONObject(list.get(i));
            // equals matches only if lineupID was stored as a String; a numeric value never equals
            // the String id.
            if (jsonObject.get("lineupID").equals(id)) {


                list.remove(i);
                i = list.size(); // leave the loop
            }

        }
        writeMyTimetableToFile(list);
        lineupActivity.drawMyTimetable();
        if (checkMyTimetableEmpty()) {
            deleteMyTimeTableFromPref();
            removeEventLatestList();
        }
    }

    /**
     * Hides and forgets the first cell tagged with id. Emptiness is read from the stored
     * timetable, not from the remaining cells, so the empty placeholder appears only once the
     * stored entry is gone.
     */
    public void deleteCellFromMyTimetable(String id) {

        for (int i = 0; i < myLineupCells.size(); i++) {
            View v = myLineupCells.get(i);
            if (id.equals(v.getTag())) {
                v.setVisibility(View.GONE);
                myLineupCells.remove(i);
                i = myLineupCells.size(); // leave the loop
            }
        }
        // check whether my timetable is now empty
        if (checkMyTimetableEmpty()) {
            lineupActivity.addEmptyCell(); // First draw an empty cell
            deleteMyTimeTableFromPref(); // delete the stored timetable
        }
        lineupActivity.updateCounter();


    }

    private void deleteMyTimeTableFromPref() {
        Log.d("latestLineUps", "deleteMyTimeTableFromPref");
        int eventId = lineupActivity.getEventlId();
        SharedPreferences pref = baseContext.getSharedPreferences("FestivalApp", baseContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("myTimetable" + eventId);
        editor.commit();
    }

    /**
     * Uses the separate "Lineup" preferences file, whose keys are the ids passed in here.
     */
    public void removeNotifyMeFromFile(String id) {
        SharedPreferences pref = baseContext.getSharedPreferences("Lineup", baseContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(id);
        editor.commit();
    }

    public void writeMyTimetableToFile(ArrayList<String> list) {
        int eventId = lineupActivity.getEventlId();
        JSONArray newJsonArray = new JSONArray(list);
        SharedPreferences pref = baseContext.getSharedPreferences("FestivalApp", baseContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("myTimetable" + eventId, newJsonArray.toString());
        editor.commit();
    }

    /**
     * Finds the first lineup cell whose notify button carries this artist id under the
     * R.string.artistid tag and resets its background to the plain notify image.
     */
    public void changeNotifyImage(String id) {

        for (int i = 0; i < lineupActivity.lineupCells.size(); i++) {
            View v = lineupActivity.lineupCells.get(i);
            ImageButton notifyButton = (ImageButton) v.findViewWithTag("notifyButton");
            String tag = (String) notifyButton.getTag(R.string.artistid); // gets the artistId
            if (id.equals(tag)) {
                notifyButton.setBackgroundResource(R.drawable.button_notify_me);
                i = lineupActivity.lineupCells.size(); // leave the loop
            }
        }
    }

    /**
     * Orders entries by start time with an in-place selection sort. Position i is compared with
     * each later j, and whenever j starts earlier the two swap, so i keeps the earliest entry
     * seen. Starts 21, 20, 19 become 20, 21, 19, then 19, 21, 20, then 19, 20, 21. Only a strictly
     * earlier start swaps, so entries with equal starts keep their relative order. The sorted list
     * is then saved back.
     */
    public void sortMyTimeTable() throws JSONException {
        ArrayList<String> myTimetableList = getMyTimetableArrayList();
        JSONObject jsonObject, jsonObjectToCompare;
        Date lineupDate, lineupDateToCompare;
        int count = myTimetableList.size();
        for (int i = 0; i < count; i++) {
            jsonObject = new JSONObject(myTimetableList.get(i));
            lineupDate = createStartDate(jsonObject);
            for (int j = i; j < count; j++) {
                jsonObjectToCompare = new JSONObject(myTimetableList.get(j));
                lineupDateToCompare = createStartDate(jsonObjectToCompare);
                if (j != i) {
                    // Each swap removes and then re-adds at the same index, so the list size and
                    // the other positions stay unchanged.
                    if (lineupDateToCompare.before(lineupDate)) {
                        myTimetableList.remove(j);
                        myTimetableList.add(j, jsonObject.toString());
                        myTimetableList.remove(i);
                        myTimetableList.add(i, jsonObjectToCompare.toString());
                        // position i now holds the earlier entry
                        jsonObject = jsonObjectToCompare;
                        lineupDate = lineupDateToCompare;
                    }
                }
            }
        }
        writeMyTimetableToFile(myTimetableList);
    }


    /**
     * Compares the candidate interval with every stored entry except the one whose lineupID equals
     * Id, so an entry is not flagged against itself. The first overlap stops the scan, and the
     * owning activity is asked once to show an overlap notification.
     */
    public void checkOverlappingPerformances(Date lineupStart, Date lineupEnd, String Id) throws JSONException, ParseException {

        ArrayList<String> myTimetableList = getMyTimetableArrayList();
        JSONObject jsonObject;
        boolean overlap = false;
        int count = myTimetableList.size();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                jsonObject = new JSONObject(myTimetableList.get(i));
                String lineupID = (String) jsonObject.get("lineupID");
                if (!lineupID.equals(Id)) {
                    String toCompareEndtDateString = (String) jsonObject.get("lineupEndTime");
                    String toCompareStartDateString = (String) jsonObject.get("lineupStartTime");
                    Date toCompareLocalPerfEndDate = null;
                    Date toCompareLocalPerfStartDate = null;
                    try {
                        toCompareLocalPerfEndDate = formatter.parse(toCompareEndtDateString);
                        toCompareLocalPerfStartDate = formatter.parse(toCompareStartDateString);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (checkOverlappingDates(
                            toCompareLocalPerfStartDate,
                            toCompareLocalPerfEndDate, lineupStart, lineupEnd)) {
                        overlap = true;
                        // Setting i to count ends the loop after the first overlap.
                        i = count;
                    }
                }
            }


            if (overlap) {

                lineupActivity.createOVerlapNotification();
            }
        }

    }

    /**
     * Resets every cell to full opacity, then compares each pair of entries (i before j) and dims
     * both cells of any overlapping pair. A cell in several overlaps is simply dimmed again.
     * Unparseable end or start strings in these lines throw ParseException to the caller, while
     * createDate and createStartDate return null instead.
     */
    public void setOverlapCellsColor() throws JSONException, ParseException {
        setDefaultColorMyTimetableCells();
        ArrayList<String> myTimetableList = getMyTimetableArrayList();
        JSONObject jsonObject, jsonObjectNext;
        int count = myTimetableList.size();
        Date lineupDate, lineupDateToCompare;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String lineupEndDate, lineupStartDate, lineupEndDateToCompare, lineupStartDateToCompare, lineupId, lineupIdToCompare;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                jsonObject = new JSONObject(myTimetableList.get(i));
                lineupEndDate = (String) jsonObject.get("lineupEndTime");
                lineupStartDate = (String) jsonObject.get("lineupStartTime");
                lineupId = (String) jsonObject.get("lineupID");
                lineupDate = formatter.parse(lineupEndDate);
                lineupDateToCompare = formatter.parse(lineupStartDate);
                for (int j = i; j < count; j++) {
                    if (j != i) {
                        jsonObjectNext = new JSONObject(myTimetableList.get(j));
                        lineupEndDateToCompare = (String) jsonObjectNext.get("lineupEndTime");
                        lineupStartDateToCompare = (String) jsonObjectNext.get("lineupStartTime");
                        lineupIdToCompare = (String) jsonObjectNext.get("lineupID");
                        lineupDate = formatter.parse(lineupEndDateToCompare);
                        lineupDateToCompare = formatter.parse(lineupStartDateToCompare);
                        if (checkOverlappingDates(createStartDate(jsonObject), createDate(jsonObject), createStartDate(jsonObjectNext), createDate(jsonObjectNext))) {
                            setCellColor(lineupId);
                            setCellColor(lineupIdToCompare);
                        }
                    }
                }
            }
        }


    }

    /**
     * Dims only the first cell whose notify button carries this lineup id under the
     * R.string.lineupId tag.
     */
    private void setCellColor(String id) {
        View v;
        ImageView iv;
        int count = myLineupCells.size();
        for (int i = 0; i < count; i++) {
            v = myLineupCells.get(i);
            iv = (ImageView) v.findViewById(R.id.cellBackground);
            ImageButton notifyButton = (ImageButton) v.findViewById(R.id.notifyButton);
            String lineupId = (String) notifyButton.getTag(R.string.lineupId);
            if (id.equals(lineupId)) {

                // A zero-length AlphaAnimation with fillAfter keeps the view at 0.9 opacity after
                // the animation ends, working as a persistent tint.
                AlphaAnimation aa = new AlphaAnimation(0.90f, 0.90f);
                aa.setFillAfter(true);
                aa.setDuration(0);
                iv.startAnimation(aa);
                i = count;
            }
        }
    }

    /**
     * Same zero-length animation at full opacity, undoing any earlier dimming before overlaps are
     * recomputed.
     */
    private void setDefaultColorMyTimetableCells() {
        View v;
        ImageView iv;
        int count = myLineupCells.size();
        for (int i = 0; i < count; i++) {
            v = myLineupCells.get(i);
            iv = (ImageView) v.findViewById(R.id.cellBackground);
            AlphaAnimation aa = new AlphaAnimation(1f, 1f);
            aa.setFillAfter(true);
            aa.setDuration(0);
            iv.startAnimation(aa);
        }
    }

    /**
     * True only when the stored list was read and has no entries; a JSONException while reading
     * gives false.
     */
    public boolean checkMyTimetableEmpty() {
        ArrayList<String> list = null;
        try {
            list = getMyTimetableArrayList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Boolean flag = false;

        if (list != null) {
            if (list.size() == 0) {
                flag = true;

            }
        }
        return flag;

    }

    /**
     * Parses lineupEndTime with the pattern yyyy-MM-dd HH:mm:ss. It returns null when the text
     * does not match, and get throws JSONException when the key is missing.
     */
    public Date createDate(JSONObject jsonObject) throws JSONException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lineupEndDate = (String) jsonObject.get("lineupEndTime");
        Date lineupDate = null;
        try {
            lineupDate = formatter.parse(lineupEndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lineupDate;
    }

    /**
     * Same as createDate but for lineupStartTime; sortMyTimeTable and setOverlapCellsColor rely on
     * it for start times.
     */
    public Date createStartDate(JSONObject jsonObject) throws JSONException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lineupStartDate = (String) jsonObject.get("lineupStartTime");
        Date lineupDate = null;
        try {
            lineupDate = formatter.parse(lineupStartDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lineupDate;
    }

    /**
     * Returns true on the first entry whose lineupID equals id; no match or a JSON error gives
     * false.
     */
    public boolean checkIdContainsMyTimetable(String id) {
        try {
            ArrayList<String> findingData = getMyTimetableArrayList();
            JSONObject jsonObject;
            int count = findingData.size();
            for (int i = 0; i < count; i++) {
                jsonObject = new JSONObject(findingData.get(i));
                String lineupId = (String) jsonObject.get("lineupID");
                if (lineupId.equals(id)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
