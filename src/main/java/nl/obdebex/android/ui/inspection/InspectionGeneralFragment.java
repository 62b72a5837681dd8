package nl.obdebex.android.ui.inspection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import nl.obdebex.android.R;
import nl.obdebex.android.widget.ExclusiveRadioGroup;
import nl.obdebex.android.model.objects.Employee;
import nl.obdebex.android.model.objects.GpsLocation;
import nl.obdebex.android.model.objects.Location;
import nl.obdebex.android.model.objects.Project;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.ui.views.DoubleTextView;
import nl.obdebex.android.util.AfterTextWatcher;

public final class InspectionGeneralFragment extends Fragment {

    public static final InspectionFragmentFactory Companion = new InspectionFragmentFactory(null);
    /**
     * Formats the planned deadline and the completed date in onResume as day without leading zero,
     * full Dutch month name and four-digit year, whatever the device locale is.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL"));
    /**
     * Guards against adding a second text watcher on each resume; the watcher on the activity
     * field is attached once per view, and onDestroyView resets it for the next view.
     */
    private boolean activityListenerAttached;
    /**
     * Host activity, set in onAttach and cleared in onDetach; startInspection notifies it only
     * while it is set.
     */
    private OnInspectionGeneralInteractionListener interactionListener;
    /**
     * Once-per-view guard for the external employees watcher, reset in onDestroyView together with
     * the other two guards.
     */
    private boolean externalEmployeesListenerAttached;
    /**
     * Same once-only guard as the activity field, for the note watcher.
     */
    private boolean noteListenerAttached;
    /**
     * Maps a view id to the View found in the current hierarchy; filled lazily by findViewCached
     * and emptied in onDestroyView so views of a destroyed hierarchy are not handed out again.
     */
    private HashMap viewCache;
    /**
     * The item being shown, set before the fragment is used; the screen fields are read from it
     * and its inspection's results, and the edits are written to those results.
     */
    private ToDoItem toDoItem;

    /**
     * Contract the host activity must implement, enforced in onAttach; onInspectionStarted runs
     * after the started flag has been stored and the start button hidden.
     */
    public interface OnInspectionGeneralInteractionListener {
        void onInspectionStarted();
    }

    /**
     * Checks that at least one employee id is stored on the results. Returns true only then;
     * otherwise it shows a dialog and returns false, and that dialog itself may still start the
     * inspection.
     */
    private final boolean validateEmployees() {
        ToDoItem item = this.toDoItem;
        Inspection inspection;
        InspectionResults results;
        RealmList<Integer> employees;
        int size;
        // A missing item, inspection, results or employee list counts the same as an empty list:
        // size 0.
        if (item != null && (inspection = item.getInspection()) != null && (results = inspection.getResults()) != null
                && (employees = results.getEmployees()) != null) {
            size = employees.size();
        } else {
            size = 0;
        }
        if (size == 0) {
            Context context = getContext();
            if (context != null) {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setMessage(getString(R.string.fill_employees_message));
                // Declining just closes the dialog, so the inspection stays unstarted.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (cancelDialog, cancelWhich) -> cancelDialog.dismiss());
                // Confirming goes on without employees, but the weather must still be set before
                // startInspection runs; on the start button path the project check has already
                // passed before this method is reached.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (validateWeather()) {
                            startInspection();
                        }
                    }
                });
                dialog.show();
            }
            // False is returned at once, before the user answers; any start then comes from the
            // dialog's OK button, not from the caller. Without a context no dialog appears and the
            // start is simply refused.
            return false;
        }
        return true;
    }

    /**
     * Accepts when a project has been picked (non-null, non-empty project id on the results) or
     * when the planned project number is non-empty and not "ITI". Example: no project id and
     * number "ITI" gives the dialog and false; no project id and number "1234" gives true.
     */
    private final boolean validateProject() {
        ToDoItem item = this.toDoItem;
        String projectNumber = null;
        Inspection inspection;
        InspectionResults results;
        String projectId;
        if (item != null && (inspection = item.getInspection()) != null && (results = inspection.getResults()) != null) {
            projectId = results.getProjectId();
        } else {
            projectId = null;
        }
        if (projectId == null || projectId.length() == 0) {
            ToDoItem numberItem = this.toDoItem;
            Inspection numberInspection;
            String currentNumber;
            if (numberItem != null && (numberInspection = numberItem.getInspection()) != null) {
                currentNumber = numberInspection.getProjectNumber();
            } else {
                currentNumber = null;
            }
            if (currentNumber != null && currentNumber.length() != 0) {
                ToDoItem numberItem1 = this.toDoItem;
                if (numberItem1 != null) {
                    Inspection numberInspection1 = numberItem1.getInspection();
                    if (numberInspection1 != null) {
                        projectNumber = numberInspection1.getProjectNumber();
                    }
                }
                // A project number other than "ITI" is accepted in place of a picked project
                if (!Intrinsics.areEqual(projectNumber, "ITI")) {
                    return true;
                }
            }
            // Reached when there is no project id and the planned project number is null, empty or
            // "ITI".
            Context context = getContext();
            if (context != null) {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setMessage(getString(R.string.fill_current_project_message));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (okDialog, okWhich) -> okDialog.dismiss());
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Requires a non-empty weather type on the results, which only the weather toggles store;
     * otherwise it shows an OK-only dialog and returns false.
     */
    private final boolean validateWeather() {
        ToDoItem item = this.toDoItem;
        Inspection inspection;
        InspectionResults results;
        String weatherType;
        if (item != null && (inspection = item.getInspection()) != null && (results = inspection.getResults()) != null) {
            weatherType = results.getWeatherType();
        } else {
            weatherType = null;
        }
        if (weatherType == null || weatherType.length() == 0) {
            Context context = getContext();
            if (context != null) {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setMessage(getString(R.string.fill_current_weather_message));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (okDialog, okWhich) -> okDialog.dismiss());
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Looks up one Employee by id in the default Realm and returns the first match, or null when
     * none is stored. The instance is not closed here, so the returned managed object stays
     * readable while onResume builds the names list from it.
     */
    private final Employee findEmployee(Integer employeeId) {
        Realm realm = Realm.getDefaultInstance();
        if (realm != null) {
            RealmQuery query = realm.where(Employee.class);
            return (Employee) query.equalTo(Employee.Companion.getID(), employeeId).findFirst();
        }
        return null;
    }

    /**
     * Makes both the project name and the project number field open the project picker.
     * setOnClickListener replaces any earlier listener, so repeated calls across resumes still
     * leave one handler per view.
     */
    private final void setupProjectPickers() {
        // Function object wrapping the click action; the typed invoke does the work and the Object
        // overload satisfies Function1 by casting and returning Unit.
        final class PickerClickHandler extends Lambda implements Function1 {
            PickerClickHandler() {
                super(1);
            }

            public final void invoke(View view) {
                Intent intent = new Intent(InspectionGeneralFragment.this.getContext(), ProjectPickerActivity.class);
                ToDoItem item = InspectionGeneralFragment.this.getToDoItem();
                intent.putExtra("inspectionId", item != null ? item.getId() : null);
                // Request code 321 is the one onActivityResult matches to store the chosen project
                // id.
                InspectionGeneralFragment.this.startActivityForResult(intent, 321);
            }

            @Override
            public Object invoke(Object view) {
                invoke((View) view);
                return Unit.INSTANCE;
            }
        }
        // A method reference turns the handler's invoke(View) into each view's OnClickListener.
        PickerClickHandler pickerClickHandler = new PickerClickHandler();
        ((DoubleTextView) findViewCached(R.id.projectNameText)).setOnClickListener(pickerClickHandler::invoke);
        ((DoubleTextView) findViewCached(R.id.projectNumberText)).setOnClickListener(pickerClickHandler::invoke);
    }

    /**
     * Opens an external map app at the inspection's GPS position, labelled with the project name.
     * Nothing happens for self-assignable items, for a missing or invalid GPS position, without a
     * context, or when no installed app handles the geo URI.
     */
    private final void launchNavigationIntent() {
        ToDoItem item = this.toDoItem;
        if (item != null) {
            // Navigation is only offered for planned items
            if (item.getSelfAssignable()) {
                item = null;
            }
            if (item != null) {
                Inspection inspection = item.getInspection();
                if (inspection != null) {
                    Location location = inspection.getLocation();
                    if (location != null) {
                        GpsLocation gps = location.getGps();
                        if (gps != null && gps.isValid()) {
                            // The English locale keeps a dot as decimal separator; with a Dutch
                            // locale %f would print commas inside the comma-separated coordinates.
                            // Example: latitude 52.5 and longitude 4.25 give
                            // geo:52.500000,4.250000?q=52.500000,4.250000(name).
                            Locale locale = Locale.ENGLISH;
                            Object[] args = new Object[5];
                            args[0] = gps.getLatitude();
                            args[1] = gps.getLongitude();
                            args[2] = gps.getLatitude();
                            args[3] = gps.getLongitude();
                            String projectName = null;
                            ToDoItem currentItem = this.toDoItem;
                            if (currentItem != null) {
                                Inspection currentInspection = currentItem.getInspection();
                                if (currentInspection != null) {
                                    projectName = currentInspection.getProjectName();
                                }
                            }
                            args[4] = projectName;
                            // The first pair sets the map position and the q pair with the label
                            // in brackets asks for a pin there; a null project name is printed as
                            // null inside the brackets.
                            String geoUri = String.format(locale, "geo:%f,%f?q=%f,%f(%s)", Arrays.copyOf(args, 5));
                            Uri uri = Uri.parse(geoUri);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            Context context = getContext();
                            if (context != null) {
                                PackageManager packageManager = context.getPackageManager();
                                // resolveActivity keeps startActivity from throwing when no app
                                // handles geo URIs; the tap is then ignored.
                                if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The MapView needs the lifecycle calls of its host; it is resumed before super here and
        // paused after super in onPause.
        int mapViewId = R.id.mapView;
        ((MapView) findViewCached(mapViewId)).onResume();
        super.onResume();

        ToDoItem item = this.toDoItem;
        Inspection inspection;
        InspectionResults results;
        if (item != null && (inspection = item.getInspection()) != null && (results = inspection.getResults()) != null
                && results.isComplete()) {
            int overlayId = R.id.completedOverlay;
            View completedOverlay = findViewCached(overlayId);
            completedOverlay.setVisibility(View.VISIBLE);
            // An empty click listener makes the overlay consume taps, so the controls beneath a
            // completed inspection cannot be used.
            findViewCached(overlayId).setOnClickListener(overlay -> { });
        } else {
            View completedOverlay = findViewCached(R.id.completedOverlay);
            completedOverlay.setVisibility(View.GONE);
        }

        ToDoItem selfItem = this.toDoItem;
        // Self-assignable items have no planned date, so the row is hidden; other items show the
        // formatted deadline or "-" when there is none.
        if (selfItem != null && selfItem.getSelfAssignable()) {
            DoubleTextView plannedDateText = (DoubleTextView) findViewCached(R.id.plannedDateText);
            plannedDateText.setVisibility(View.GONE);
        } else {
            int plannedDateId = R.id.plannedDateText;
            DoubleTextView plannedDateText = (DoubleTextView) findViewCached(plannedDateId);
            plannedDateText.setVisibility(View.VISIBLE);
            ToDoItem deadlineItem = this.toDoItem;
            if ((deadlineItem != null ? deadlineItem.getDeadline() : null) != null) {
                DoubleTextView deadlineText = (DoubleTextView) findViewCached(plannedDateId);
                ToDoItem deadlineItem1 = this.toDoItem;
                deadlineText.setText(dateFormat.format(deadlineItem1 != null ? deadlineItem1.getDeadline() : null));
            } else {
                ((DoubleTextView) findViewCached(plannedDateId)).setText("-");
            }
        }

        ToDoItem dateItem = this.toDoItem;
        Inspection dateInspection;
        InspectionResults dateResults;
        Date date;
        if (dateItem != null && (dateInspection = dateItem.getInspection()) != null
                && (dateResults = dateInspection.getResults()) != null) {
            date = dateResults.getDate();
        } else {
            date = null;
        }
        // The completed date row appears only when the results carry a date.
        if (date != null) {
            int completedDateId = R.id.completedDateText;
            DoubleTextView completedDateText = (DoubleTextView) findViewCached(completedDateId);
            completedDateText.setVisibility(View.VISIBLE);
            DoubleTextView completedDateValue = (DoubleTextView) findViewCached(completedDateId);
            ToDoItem dateItem1 = this.toDoItem;
            Inspection dateInspection1;
            InspectionResults dateResults1;
            Date completedDate;
            if (dateItem1 != null && (dateInspection1 = dateItem1.getInspection()) != null
                    && (dateResults1 = dateInspection1.getResults()) != null) {
                completedDate = dateResults1.getDate();
            } else {
                completedDate = null;
            }
            completedDateValue.setText(dateFormat.format(completedDate));
        } else {
            DoubleTextView completedDateText = (DoubleTextView) findViewCached(R.id.completedDateText);
            completedDateText.setVisibility(View.GONE);
        }

        ToDoItem projectItem = this.toDoItem;
        Inspection projectInspection;
        InspectionResults projectResults;
        String projectId;
        if (projectItem != null && (projectInspection = projectItem.getInspection()) != null
                && (projectResults = projectInspection.getResults()) != null) {
            projectId = projectResults.getProjectId();
        } else {
            projectId = null;
        }
        // Default for the external employees field when nothing is stored there; it is filled
        // further down.
        String externalEmployeesText = "";
        boolean pickProject = false;
        // Pickers are enabled in this block only when no project id is stored and the planned
        // project name is null or empty.
        if (projectId == null) {
            ToDoItem nameItem = this.toDoItem;
            Inspection nameInspection;
            String projectName;
            if (nameItem != null && (nameInspection = nameItem.getInspection()) != null) {
                projectName = nameInspection.getProjectName();
            } else {
                projectName = null;
            }
            if (projectName == null) {
                pickProject = true;
            } else {
                ToDoItem nameItem1 = this.toDoItem;
                Inspection nameInspection1;
                String projectName1;
                if (nameItem1 != null && (nameInspection1 = nameItem1.getInspection()) != null) {
                    projectName1 = nameInspection1.getProjectName();
                } else {
                    projectName1 = null;
                }
                if (Intrinsics.areEqual(projectName1, "")) {
                    pickProject = true;
                }
            }
        }
        if (pickProject) {
            setupProjectPickers();
        } else {
            // Otherwise the name comes from the stored Project found by the project id, falling
            // back to the planned project name when no Project matches, as when the id is null but
            // a planned name exists.
            DoubleTextView projectNameText = (DoubleTextView) findViewCached(R.id.projectNameText);
            Realm realm = Realm.getDefaultInstance();
            Project project = null;
            if (realm != null) {
                RealmQuery query = realm.where(Project.class);
                if (query != null) {
                    String id = Project.Companion.getID();
                    ToDoItem idItem = this.toDoItem;
                    Inspection idInspection;
                    InspectionResults idResults;
                    String currentProjectId;
                    if (idItem != null && (idInspection = idItem.getInspection()) != null
                            && (idResults = idInspection.getResults()) != null) {
                        currentProjectId = idResults.getProjectId();
                    } else {
                        currentProjectId = null;
                    }
                    RealmQuery projectQuery = query.equalTo(id, currentProjectId);
                    if (projectQuery != null) {
                        project = (Project) projectQuery.findFirst();
                    }
                }
            }
            // The value is read before the Realm is closed, since a managed Project can no longer
            // be read once its instance is closed.
            String omschrijving = project != null ? project.getOmschrijving() : null;
            if (realm != null) {
                realm.close();
            }
            // Example: a project id whose Project is not stored locally shows the planned project
            // name instead.
            if (omschrijving == null) {
                ToDoItem fallbackItem = this.toDoItem;
                Inspection fallbackInspection;
                if (fallbackItem != null && (fallbackInspection = fallbackItem.getInspection()) != null) {
                    omschrijving = fallbackInspection.getProjectName();
                } else {
                    omschrijving = null;
                }
            }
            projectNameText.setText(omschrijving);
        }

        // Second picker check, for a stored project id: pickers are enabled when the planned name
        // is null or empty. Together with the block above, the pickers open whenever the planned
        // project name is null or empty, whatever the project id.
        ToDoItem pickerItem = this.toDoItem;
        Inspection pickerInspection;
        InspectionResults pickerResults;
        String pickerProjectId;
        if (pickerItem != null && (pickerInspection = pickerItem.getInspection()) != null
                && (pickerResults = pickerInspection.getResults()) != null) {
            pickerProjectId = pickerResults.getProjectId();
        } else {
            pickerProjectId = null;
        }
        if (pickerProjectId != null) {
            ToDoItem pickerNameItem = this.toDoItem;
            Inspection pickerNameInspection;
            String pickerProjectName;
            if (pickerNameItem != null && (pickerNameInspection = pickerNameItem.getInspection()) != null) {
                pickerProjectName = pickerNameInspection.getProjectName();
            } else {
                pickerProjectName = null;
            }
            if (pickerProjectName != null) {
                ToDoItem pickerNameItem1 = this.toDoItem;
                Inspection pickerNameInspection1;
                String pickerProjectName1;
                if (pickerNameItem1 != null && (pickerNameInspection1 = pickerNameItem1.getInspection()) != null) {
                    pickerProjectName1 = pickerNameInspection1.getProjectName();
                } else {
                    pickerProjectName1 = null;
                }
                if (Intrinsics.areEqual(pickerProjectName1, "")) {
                    setupProjectPickers();
                }
            } else {
                setupProjectPickers();
            }
        }

        ToDoItem numberItem = this.toDoItem;
        Inspection numberInspection;
        InspectionResults numberResults;
        String numberProjectId;
        if (numberItem != null && (numberInspection = numberItem.getInspection()) != null
                && (numberResults = numberInspection.getResults()) != null) {
            numberProjectId = numberResults.getProjectId();
        } else {
            numberProjectId = null;
        }
        // With a project id the number field shows the Project's external id, or null when no
        // Project matches.
        if (numberProjectId != null) {
            DoubleTextView projectNumberText = (DoubleTextView) findViewCached(R.id.projectNumberText);
            Realm realm = Realm.getDefaultInstance();
            String externalId = null;
            if (realm != null) {
                RealmQuery query = realm.where(Project.class);
                if (query != null) {
                    String id = Project.Companion.getID();
                    ToDoItem idItem = this.toDoItem;
                    Inspection idInspection;
                    InspectionResults idResults;
                    String currentProjectId;
                    if (idItem != null && (idInspection = idItem.getInspection()) != null
                            && (idResults = idInspection.getResults()) != null) {
                        currentProjectId = idResults.getProjectId();
                    } else {
                        currentProjectId = null;
                    }
                    RealmQuery projectQuery = query.equalTo(id, currentProjectId);
                    if (projectQuery != null) {
                        Project project = (Project) projectQuery.findFirst();
                        if (project != null) {
                            // Read before the instance is closed a few lines below, for the same
                            // reason as the project name.
                            externalId = project.getExternalId();
                        }
                    }
                }
                realm.close();
            }
            projectNumberText.setText(externalId);
        } else {
            ToDoItem projectNumberItem = this.toDoItem;
            Inspection projectNumberInspection;
            String projectNumber;
            if (projectNumberItem != null && (projectNumberInspection = projectNumberItem.getInspection()) != null) {
                projectNumber = projectNumberInspection.getProjectNumber();
            } else {
                projectNumber = null;
            }
            // Without a project id a non-empty planned project number is shown; a null or empty
            // one leaves the field's text as it was.
            if (projectNumber != null) {
                ToDoItem projectNumberItem1 = this.toDoItem;
                Inspection projectNumberInspection1;
                String projectNumber1;
                if (projectNumberItem1 != null && (projectNumberInspection1 = projectNumberItem1.getInspection()) != null) {
                    projectNumber1 = projectNumberInspection1.getProjectNumber();
                } else {
                    projectNumber1 = null;
                }
                if (!Intrinsics.areEqual(projectNumber1, "")) {
                    DoubleTextView projectNumberText = (DoubleTextView) findViewCached(R.id.projectNumberText);
                    ToDoItem projectNumberItem2 = this.toDoItem;
                    Inspection projectNumberInspection2;
                    String projectNumber2;
                    if (projectNumberItem2 != null && (projectNumberInspection2 = projectNumberItem2.getInspection()) != null) {
                        projectNumber2 = projectNumberInspection2.getProjectNumber();
                    } else {
                        projectNumber2 = null;
                    }
                    projectNumberText.setText(projectNumber2);
                }
            }
        }

        // A given description is shown read-only, otherwise the note can be edited
        ToDoItem descriptionItem = this.toDoItem;
        ToDoItem descriptionItem1;
        // The description counts as given only when it is neither null nor empty.
        if (!Intrinsics.areEqual(descriptionItem != null ? descriptionItem.getDescription() : null, "")
                && ((descriptionItem1 = this.toDoItem) != null ? descriptionItem1.getDescription() : null) != null) {
            int noteTextId = R.id.noteText;
            DoubleTextView noteText = (DoubleTextView) findViewCached(noteTextId);
            noteText.setVisibility(View.VISIBLE);
            LinearLayout noteEditableField = (LinearLayout) findViewCached(R.id.noteEditableField);
            noteEditableField.setVisibility(View.GONE);
            DoubleTextView noteValue = (DoubleTextView) findViewCached(noteTextId);
            ToDoItem descriptionItem2 = this.toDoItem;
            noteValue.setText(descriptionItem2 != null ? descriptionItem2.getDescription() : null);
        } else {
            DoubleTextView noteText = (DoubleTextView) findViewCached(R.id.noteText);
            noteText.setVisibility(View.GONE);
            LinearLayout noteEditableField = (LinearLayout) findViewCached(R.id.noteEditableField);
            noteEditableField.setVisibility(View.VISIBLE);
            int noteEditId = R.id.noteEditText;
            // The editable note is filled from the results, not from the item's description.
            TextInputEditText noteEditText = (TextInputEditText) findViewCached(noteEditId);
            ToDoItem noteItem = this.toDoItem;
            Inspection noteInspection;
            InspectionResults noteResults;
            String note;
            if (noteItem != null && (noteInspection = noteItem.getInspection()) != null
                    && (noteResults = noteInspection.getResults()) != null) {
                note = noteResults.getOmschrijving();
            } else {
                note = null;
            }
            noteEditText.setText(note);
            if (!this.noteListenerAttached) {
                ((TextInputEditText) findViewCached(noteEditId)).addTextChangedListener(new AfterTextWatcher() {
                    @Override
                    public void afterTextChanged(final Editable editable) {
                        ToDoItem currentItem = InspectionGeneralFragment.this.getToDoItem();
                        Inspection currentInspection;
                        InspectionResults currentResults;
                        String storedNote = null;
                        if (currentItem != null && (currentInspection = currentItem.getInspection()) != null
                                && (currentResults = currentInspection.getResults()) != null) {
                            storedNote = currentResults.getOmschrijving();
                        }
                        // Every change writes the note and marks the results modified in one
                        // transaction, so the modified flag never lags the saved text. Text equal to
                        // the stored note (null shows as ""), as setText on resume gives, is skipped.
                        if (!StringsKt.equals(editable != null ? editable.toString() : null, storedNote != null ? storedNote : "", false)) {
                            Realm realm = Realm.getDefaultInstance();
                            if (realm != null) {
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public final void execute(Realm transactionRealm) {
                                        ToDoItem changedItem = InspectionGeneralFragment.this.getToDoItem();
                                        if (changedItem != null) {
                                            Inspection changedInspection = changedItem.getInspection();
                                            if (changedInspection != null) {
                                                InspectionResults changedResults = changedInspection.getResults();
                                                if (changedResults != null) {
                                                    changedResults.setOmschrijving(editable != null ? editable.toString() : null);
                                                }
                                            }
                                        }
                                        ToDoItem modifiedItem = InspectionGeneralFragment.this.getToDoItem();
                                        if (modifiedItem != null) {
                                            Inspection modifiedInspection = modifiedItem.getInspection();
                                            if (modifiedInspection != null) {
                                                InspectionResults modifiedResults = modifiedInspection.getResults();
                                                if (modifiedResults != null) {
                                                    modifiedResults.setModified(true);
                                                }
                                            }
                                        }
                                    }
                                });
                                // Each edit opens and closes its own Realm instance around the
                                // transaction.
                                realm.close();
                            }
                        }
                    }
                });
                this.noteListenerAttached = true;
            }
        }

        // The customer text prefers the stored Project's value and falls back to the planned
        // customer; the value is read before the Realm is closed, like the project name above.
        DoubleTextView customerText = (DoubleTextView) findViewCached(R.id.customerText);
        Realm customerRealm = Realm.getDefaultInstance();
        Project customerProject = null;
        if (customerRealm != null) {
            RealmQuery query = customerRealm.where(Project.class);
            if (query != null) {
                String id = Project.Companion.getID();
                ToDoItem idItem = this.toDoItem;
                Inspection idInspection;
                InspectionResults idResults;
                String currentProjectId;
                if (idItem != null && (idInspection = idItem.getInspection()) != null
                        && (idResults = idInspection.getResults()) != null) {
                    currentProjectId = idResults.getProjectId();
                } else {
                    currentProjectId = null;
                }
                RealmQuery projectQuery = query.equalTo(id, currentProjectId);
                if (projectQuery != null) {
                    customerProject = (Project) projectQuery.findFirst();
                }
            }
        }
        String opdrachtgever = customerProject != null ? customerProject.getOpdrachtgever() : null;
        if (customerRealm != null) {
            customerRealm.close();
        }
        if (opdrachtgever == null) {
            ToDoItem customerItem = this.toDoItem;
            Inspection customerInspection;
            if (customerItem != null && (customerInspection = customerItem.getInspection()) != null) {
                opdrachtgever = customerInspection.getCustomer();
            } else {
                opdrachtgever = null;
            }
        }
        customerText.setText(opdrachtgever);

        // The field shows the entered activity, or while none is entered the planned one.
        int activityEditId = R.id.activityEditText;
        ((TextInputEditText) findViewCached(activityEditId)).setText(getActivityText());
        if (!this.activityListenerAttached) {
            ((TextInputEditText) findViewCached(activityEditId)).addTextChangedListener(new AfterTextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    // A write is skipped when the text equals getActivityText, fallback included.
                    // Example: with no stored activity and planned activity A, the setText above
                    // triggers this watcher with A and nothing is written; clearing the field
                    // stores an empty activity, and getActivityText then returns A again.
                    if (editable == null || !editable.toString().equals(InspectionGeneralFragment.this.getActivityText())) {
                        Realm realm = Realm.getDefaultInstance();
                        if (realm != null) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public final void execute(Realm transactionRealm) {
                                    ToDoItem changedItem = InspectionGeneralFragment.this.getToDoItem();
                                    if (changedItem != null) {
                                        Inspection changedInspection = changedItem.getInspection();
                                        if (changedInspection != null) {
                                            InspectionResults changedResults = changedInspection.getResults();
                                            if (changedResults != null) {
                                                changedResults.setActivity(editable != null ? editable.toString() : null);
                                            }
                                        }
                                    }
                                    ToDoItem modifiedItem = InspectionGeneralFragment.this.getToDoItem();
                                    if (modifiedItem != null) {
                                        Inspection modifiedInspection = modifiedItem.getInspection();
                                        if (modifiedInspection != null) {
                                            InspectionResults modifiedResults = modifiedInspection.getResults();
                                            if (modifiedResults != null) {
                                                modifiedResults.setModified(true);
                                            }
                                        }
                                    }
                                }
                            });
                            realm.close();
                        }
                    }
                }
            });
            this.activityListenerAttached = true;
        }

        // The address row shows only a non-blank full location; a missing location or blank text
        // hides it.
        ToDoItem locationItem = this.toDoItem;
        Inspection locationInspection;
        Location location;
        if (locationItem != null && (locationInspection = locationItem.getInspection()) != null) {
            location = locationInspection.getLocation();
        } else {
            location = null;
        }
        if (location != null) {
            ToDoItem addressItem = this.toDoItem;
            Inspection addressInspection;
            Location addressLocation;
            String fullLocation;
            if (addressItem != null && (addressInspection = addressItem.getInspection()) != null
                    && (addressLocation = addressInspection.getLocation()) != null) {
                fullLocation = addressLocation.getFullLocation();
            } else {
                fullLocation = null;
            }
            if (fullLocation != null && !StringsKt.isBlank(fullLocation)) {
                int addressId = R.id.addressText;
                DoubleTextView addressText = (DoubleTextView) findViewCached(addressId);
                addressText.setVisibility(View.VISIBLE);
                DoubleTextView addressValue = (DoubleTextView) findViewCached(addressId);
                ToDoItem addressItem1 = this.toDoItem;
                Inspection addressInspection1;
                Location addressLocation1;
                String fullLocation1;
                if (addressItem1 != null && (addressInspection1 = addressItem1.getInspection()) != null
                        && (addressLocation1 = addressInspection1.getLocation()) != null) {
                    fullLocation1 = addressLocation1.getFullLocation();
                } else {
                    fullLocation1 = null;
                }
                addressValue.setText(fullLocation1);
            } else {
                DoubleTextView addressText = (DoubleTextView) findViewCached(R.id.addressText);
                addressText.setVisibility(View.GONE);
            }
        } else {
            DoubleTextView addressText = (DoubleTextView) findViewCached(R.id.addressText);
            addressText.setVisibility(View.GONE);
        }

        ToDoItem mapItem = this.toDoItem;
        Inspection mapInspection;
        Location mapLocation;
        String mapFullLocation;
        if (mapItem != null && (mapInspection = mapItem.getInspection()) != null
                && (mapLocation = mapInspection.getLocation()) != null) {
            mapFullLocation = mapLocation.getFullLocation();
        } else {
            mapFullLocation = null;
        }
        // The map uses the same non-blank full location test as the address, but the camera, pin
        // and tap handling below also need a valid GPS position.
        if (mapFullLocation != null && !StringsKt.isBlank(mapFullLocation)) {
            MapView mapView = (MapView) findViewCached(mapViewId);
            mapView.setVisibility(View.VISIBLE);
            ((MapView) findViewCached(mapViewId)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public final void onMapReady(GoogleMap googleMap) {
                    // A minimum zoom of 15 and no gestures make the map a fixed close-up; a tap on
                    // it is handed to launchNavigationIntent.
                    googleMap.setMinZoomPreference(15.0F);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                    ToDoItem gpsItem = InspectionGeneralFragment.this.getToDoItem();
                    if (gpsItem != null) {
                        Inspection gpsInspection = gpsItem.getInspection();
                        if (gpsInspection != null) {
                            Location gpsLocation = gpsInspection.getLocation();
                            if (gpsLocation != null) {
                                GpsLocation gps = gpsLocation.getGps();
                                // With an invalid or missing GPS position the map stays visible at
                                // its default camera, with no marker and no tap handling.
                                if (gps != null && gps.isValid()) {
                                    LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                    MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                                    ToDoItem nameItem = InspectionGeneralFragment.this.getToDoItem();
                                    Inspection nameInspection;
                                    Location nameLocation;
                                    String name;
                                    if (nameItem != null && (nameInspection = nameItem.getInspection()) != null
                                            && (nameLocation = nameInspection.getLocation()) != null) {
                                        name = nameLocation.getName();
                                    } else {
                                        name = null;
                                    }
                                    googleMap.addMarker(markerOptions.title(name));
                                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                        @Override
                                        public final void onMapClick(LatLng clickedLatLng) {
                                            launchNavigationIntent();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
        } else {
            MapView mapView = (MapView) findViewCached(mapViewId);
            mapView.setVisibility(View.GONE);
        }

        int employeesId = R.id.employeesText;
        ((DoubleTextView) findViewCached(employeesId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(InspectionGeneralFragment.this.getContext(), EmployeePickerActivity.class);
                ToDoItem pickerToDoItem = InspectionGeneralFragment.this.getToDoItem();
                intent.putExtra("inspectionId", pickerToDoItem != null ? pickerToDoItem.getId() : null);
                // The picker is started without waiting for a result; the names below are rebuilt
                // from the stored ids on the next resume.
                InspectionGeneralFragment.this.startActivity(intent);
            }
        });
        DoubleTextView employeesText = (DoubleTextView) findViewCached(employeesId);
        ToDoItem employeesItem = this.toDoItem;
        String employeeNames = null;
        if (employeesItem != null) {
            Inspection employeesInspection = employeesItem.getInspection();
            if (employeesInspection != null) {
                InspectionResults employeesResults = employeesInspection.getResults();
                if (employeesResults != null) {
                    RealmList<Integer> employees = employeesResults.getEmployees();
                    if (employees != null) {
                        // Each stored id is resolved through findEmployee, which opens a Realm
                        // instance per lookup.
                        ArrayList<Employee> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(employees, 10));
                        for (Integer employeeId : employees) {
                            list.add(findEmployee(employeeId));
                        }
                        // Ids with no stored Employee are dropped. Example: ids 3 and 7 with only
                        // 3 stored give one name.
                        Collection<Employee> foundEmployees = new ArrayList<>();
                        Iterator<Employee> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            Employee next = iterator.next();
                            if (next != null) {
                                foundEmployees.add(next);
                            }
                        }
                        // Names are sorted by getFullNameReverse, the same text that is then
                        // shown, one per line.
                        Iterable<Employee> sortedEmployees = CollectionsKt.sortedWith(foundEmployees, Comparator.comparing(Employee::getFullNameReverse));
                        if (sortedEmployees != null) {
                            Collection<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedEmployees, 10));
                            for (Employee employee : sortedEmployees) {
                                names.add(employee != null ? employee.getFullNameReverse() : null);
                            }
                            // A limit of -1 means no truncation, so the "..." marker is not used
                            // and every name is joined with a newline.
                            employeeNames = CollectionsKt.joinToString(names, "\n", "", "", -1, "...", null);
                        }
                    }
                }
            }
        }
        // An empty list joins to "", which is blank, so the field falls back to the add employee
        // prompt.
        if (employeeNames == null || StringsKt.isBlank(employeeNames)) {
            employeeNames = null;
        }
        employeesText.setText(employeeNames == null ? getString(R.string.inspection_add_employee) : employeeNames);

        // The field shows the stored external employees text, or the "" default set earlier when
        // none is stored.
        int externalEmployeesId = R.id.externalEmployeesEditText;
        TextInputEditText externalEmployeesEditText = (TextInputEditText) findViewCached(externalEmployeesId);
        ToDoItem externalItem = this.toDoItem;
        if (externalItem != null) {
            Inspection externalInspection = externalItem.getInspection();
            if (externalInspection != null) {
                InspectionResults externalResults = externalInspection.getResults();
                if (externalResults != null) {
                    String externalEmployees = externalResults.getExternalEmployees();
                    if (externalEmployees != null) {
                        externalEmployeesText = externalEmployees;
                    }
                }
            }
        }
        externalEmployeesEditText.setText(externalEmployeesText);
        if (!this.externalEmployeesListenerAttached) {
            ((TextInputEditText) findViewCached(externalEmployeesId)).addTextChangedListener(new AfterTextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    String text = editable != null ? editable.toString() : null;
                    ToDoItem currentItem = InspectionGeneralFragment.this.getToDoItem();
                    Inspection currentInspection;
                    InspectionResults currentResults;
                    String storedExternalEmployees;
                    if (currentItem != null && (currentInspection = currentItem.getInspection()) != null
                            && (currentResults = currentInspection.getResults()) != null) {
                        storedExternalEmployees = currentResults.getExternalEmployees();
                    } else {
                        storedExternalEmployees = null;
                    }
                    // Case-sensitive comparison skips the write when the text equals the stored
                    // value (null shows as ""), e.g. right after setText on resume.
                    if (!StringsKt.equals(text, storedExternalEmployees != null ? storedExternalEmployees : "", false)) {
                        Realm realm = Realm.getDefaultInstance();
                        if (realm != null) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public final void execute(Realm transactionRealm) {
                                    ToDoItem changedItem = InspectionGeneralFragment.this.getToDoItem();
                                    if (changedItem != null) {
                                        Inspection changedInspection = changedItem.getInspection();
                                        if (changedInspection != null) {
                                            InspectionResults changedResults = changedInspection.getResults();
                                            if (changedResults != null) {
                                                changedResults.setExternalEmployees(editable != null ? editable.toString()
                                                        : null);
                                            }
                                        }
                                    }
                                    ToDoItem modifiedItem = InspectionGeneralFragment.this.getToDoItem();
                                    if (modifiedItem != null) {
                                        Inspection modifiedInspection = modifiedItem.getInspection();
                                        if (modifiedInspection != null) {
                                            InspectionResults modifiedResults = modifiedInspection.getResults();
                                            if (modifiedResults != null) {
                                                modifiedResults.setModified(true);
                                            }
                                        }
                                    }
                                }
                            });
                            realm.close();
                        }
                    }
                }
            });
            this.externalEmployeesListenerAttached = true;
        }

        // The array only fixes which buttons are handed to the group; the weather strings stored
        // for them come from WeatherTypeUpdateAction.
        CompoundButton[] weatherButtons = new CompoundButton[6];
        int sunId = R.id.sunToggleButton;
        weatherButtons[0] = (ToggleButton) findViewCached(sunId);
        int rainId = R.id.rainToggleButton;
        weatherButtons[1] = (ToggleButton) findViewCached(rainId);
        int snowId = R.id.snowToggleButton;
        weatherButtons[2] = (ToggleButton) findViewCached(snowId);
        int windId = R.id.windToggleButton;
        weatherButtons[3] = (ToggleButton) findViewCached(windId);
        int lightningId = R.id.lightningToggleButton;
        weatherButtons[4] = (ToggleButton) findViewCached(lightningId);
        int iceId = R.id.iceToggleButton;
        weatherButtons[5] = (ToggleButton) findViewCached(iceId);
        // The listener keeps this fragment and reads its item and cached views at the moment a
        // button is toggled.
        WeatherToggleListener weatherToggleListener = new WeatherToggleListener(this);
        // A new group object is created on every resume from the six buttons and the listener; no
        // reference to it is kept here.
        new ExclusiveRadioGroup(weatherButtons, weatherToggleListener);
        ToDoItem weatherItem = this.toDoItem;
        Inspection weatherInspection;
        InspectionResults weatherResults;
        String weatherType;
        if (weatherItem != null && (weatherInspection = weatherItem.getInspection()) != null
                && (weatherResults = weatherInspection.getResults()) != null) {
            weatherType = weatherResults.getWeatherType();
        } else {
            weatherType = null;
        }
        // Maps the stored weather string to its button; these six strings must stay in step with
        // the ones WeatherTypeUpdateAction writes (thunderstorm is the lightning button, storm the
        // wind button, freezingRain the ice button). An unknown value checks no button.
        if (weatherType != null) {
            switch (weatherType) {
                case "thunderstorm": {
                    ToggleButton toggleButton = (ToggleButton) findViewCached(lightningId);
                    toggleButton.setChecked(true);
                    break;
                }
                case "rain": {
                    ToggleButton toggleButton = (ToggleButton) findViewCached(rainId);
                    toggleButton.setChecked(true);
                    break;
                }
                case "snow": {
                    ToggleButton toggleButton = (ToggleButton) findViewCached(snowId);
                    toggleButton.setChecked(true);
                    break;
                }
                case "storm": {
                    ToggleButton toggleButton = (ToggleButton) findViewCached(windId);
                    toggleButton.setChecked(true);
                    break;
                }
                case "sunny": {
                    ToggleButton toggleButton = (ToggleButton) findViewCached(sunId);
                    toggleButton.setChecked(true);
                    break;
                }
                case "freezingRain": {
                    ToggleButton toggleButton = (ToggleButton) findViewCached(iceId);
                    toggleButton.setChecked(true);
                    break;
                }
                default:
                    break;
            }
        }

        // The start button shows only while the inspection is neither started nor complete;
        // missing results count as not started and not complete.
        ToDoItem startedItem = this.toDoItem;
        Inspection startedInspection;
        InspectionResults startedResults;
        if (startedItem == null || (startedInspection = startedItem.getInspection()) == null
                || (startedResults = startedInspection.getResults()) == null || !startedResults.isStarted()) {
            ToDoItem completeItem = this.toDoItem;
            Inspection completeInspection;
            InspectionResults completeResults;
            if (completeItem != null && (completeInspection = completeItem.getInspection()) != null
                    && (completeResults = completeInspection.getResults()) != null && completeResults.isComplete()) {
                Button startButton = (Button) findViewCached(R.id.startButton);
                startButton.setVisibility(View.GONE);
            } else {
                Button startButton = (Button) findViewCached(R.id.startButton);
                startButton.setVisibility(View.VISIBLE);
            }
        } else {
            Button startButton = (Button) findViewCached(R.id.startButton);
            startButton.setVisibility(View.GONE);
        }
        ((Button) findViewCached(R.id.startButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The checks run in order and stop at the first failure, so at most one dialog
                // appears: project, then weather, then employees, whose dialog can still start the
                // inspection.
                if (validateProject() && validateWeather() && validateEmployees()) {
                    startInspection();
                }
            }
        });
    }

    /**
     * Returns the activity entered on the results, or the inspection's planned activity when that
     * is null or blank, or "" when neither exists; it is both the field's initial text and the
     * watcher's no-change value.
     */
    public final String getActivityText() {
        ToDoItem item = this.toDoItem;
        String inspectionActivity = null;
        Inspection inspection;
        InspectionResults results;
        String activity;
        if (item != null && (inspection = item.getInspection()) != null && (results = inspection.getResults()) != null) {
            activity = results.getActivity();
        } else {
            activity = null;
        }
        // Fall back to the planned activity while none has been entered
        if (activity == null || StringsKt.isBlank(activity)) {
            ToDoItem item1 = this.toDoItem;
            if (item1 != null) {
                Inspection inspection1 = item1.getInspection();
                if (inspection1 != null) {
                    inspectionActivity = inspection1.getActivity();
                }
            }
            activity = inspectionActivity;
        }
        return activity == null ? "" : activity;
    }

    /**
     * Read by the listeners and transaction classes at the moment they run, so they act on
     * whatever item is set then.
     */
    public final ToDoItem getToDoItem() {
        return this.toDoItem;
    }

    /**
     * Called by the factory; a later change shows only on the next resume, since the views are
     * filled there.
     */
    public final void setToDoItem(ToDoItem todoItem) {
        this.toDoItem = todoItem;
    }

    /**
     * Marks the results started in one transaction, hides the start button and notifies the host.
     * The started flag is written only when the results are still a valid managed object; the
     * button is hidden and the host told in either case.
     */
    public final void startInspection() {
        Realm defaultInstance = Realm.getDefaultInstance();
        if (defaultInstance != null) {
            defaultInstance.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    ToDoItem item = InspectionGeneralFragment.this.getToDoItem();
                    if (item != null) {
                        Inspection inspection = item.getInspection();
                        if (inspection != null) {
                            InspectionResults results = inspection.getResults();
                            // isValid keeps the write off results that were deleted or whose Realm
                            // was closed.
                            if (results != null && results.isValid()) {
                                results.setStarted(true);
                            }
                        }
                    }
                }
            });
            defaultInstance.close();
        }
        Button startButton = (Button) findViewCached(R.id.startButton);
        startButton.setVisibility(View.GONE);
        // Null after onDetach, in which case no one is told.
        OnInspectionGeneralInteractionListener onInspectionGeneralInteractionListener = this.interactionListener;
        if (onInspectionGeneralInteractionListener != null) {
            onInspectionGeneralInteractionListener.onInspectionStarted();
        }
    }

    /**
     * Stores the project chosen in the picker launched with code 321 through
     * ProjectIdUpdateAction; the fields show it on the following onResume. Only the request code
     * and a non-null project_id extra decide whether the write happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 321 && intent != null) {
            String projectId = intent.getStringExtra("project_id");
            if (projectId != null) {
                Realm defaultInstance = Realm.getDefaultInstance();
                if (defaultInstance != null) {
                    // The write runs in its own Realm instance, closed right after the
                    // transaction.
                    defaultInstance.executeTransaction(new ProjectIdUpdateAction(projectId, this));
                    defaultInstance.close();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The host must implement the interaction interface; any other context fails at once with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInspectionGeneralInteractionListener) {
            this.interactionListener = (OnInspectionGeneralInteractionListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnInspectionGeneralInteractionListener");
    }

    /**
     * Inflates without attaching to the container, which the fragment manager does. The MapView is
     * reached through the inflated view because getView, and so findViewCached, still returns null
     * here; it gets the saved state bundle as its onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_inspection_general, viewGroup, false);
        ((MapView) inflate.findViewById(R.id.mapView)).onCreate(bundle);
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapView mapView = (MapView) findViewCached(R.id.mapView);
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the map while a view exists.
        MapView mapView = (MapView) findViewCached(R.id.mapView);
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host means a later startInspection notifies nobody.
        this.interactionListener = null;
    }

    @Override
    public void onPause() {
        // Mirror of onResume: the map is paused after the fragment itself.
        super.onPause();
        ((MapView) findViewCached(R.id.mapView)).onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view still exists here; after the cache is cleared onDestroy can no longer find it.
        MapView mapView = (MapView) findViewCached(R.id.mapView);
        if (mapView != null) {
            mapView.onDestroy();
        }
        clearViewCache();
        // The next view gets its own text watchers.
        this.activityListenerAttached = false;
        this.externalEmployeesListenerAttached = false;
        this.noteListenerAttached = false;
    }

    /**
     * Drops every cached view; the next lookup searches the current hierarchy again.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns the view with the given id from the current hierarchy, caching it by id. Returns
     * null when the fragment has no view, before onCreateView returns or after onDestroyView; that
     * null is not cached, so a later call finds the view once it exists.
     */
    public View findViewCached(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(viewId));
        // A null entry, either never looked up or a null stored from a failed findViewById,
        // triggers a fresh search.
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            View found = root.findViewById(viewId);
            viewCache.put(Integer.valueOf(viewId), found);
            return found;
        }
        return view;
    }

    /**
     * Factory kept in the static Companion field of the fragment.
     */
    public static final class InspectionFragmentFactory {
        private InspectionFragmentFactory() {
        }

        /**
         * Public constructor used to build the Companion field; the marker argument is ignored.
         */
        public InspectionFragmentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Creates the fragment for an item and calls initResults on its inspection before any view
         * exists, so that step is done before onResume reads the results. A null item gives a
         * fragment with no item and no initResults call.
         */
        public final InspectionGeneralFragment newInstance(ToDoItem toDoItem) {
            InspectionGeneralFragment inspectionGeneralFragment = new InspectionGeneralFragment();
            inspectionGeneralFragment.setToDoItem(toDoItem);
            if (toDoItem != null) {
                Inspection inspection = toDoItem.getInspection();
                if (inspection != null) {
                    inspection.initResults();
                }
            }
            return inspectionGeneralFragment;
        }
    }
}
