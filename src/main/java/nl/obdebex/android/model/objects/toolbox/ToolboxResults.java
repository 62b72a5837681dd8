/*
 * Realm model for the results a toolbox holds: a date, a complete flag, a modified flag marked
 * with ExcludeField, the given answers and a feedback text. Toolbox.update reads the complete flag
 * to decide whether incoming results replace the stored ones. deleteCascade hands the given
 * answers to the cascade helper. The Companion returns the name strings, each equal to the
 * matching declared field name.
 */
package nl.obdebex.android.model.objects.toolbox;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.ExcludeField;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class ToolboxResults extends RealmObject implements CascadeDeletable {
    public static final Companion Companion = new Companion();
    private static String DATE = "date";
    /**
     * Public and non-final, so these two names can also be read or reassigned directly, not only
     * through the Companion.
     */
    public static String ISCOMPLETE = "isComplete";
    public static String ISMODIFIED = "isModified";
    private static String ANSWERS = "answers";
    private static String FEEDBACK = "feedback";

    /**
     * No default, so date stays null until set; feedback, by contrast, starts as an empty string.
     */
    private Date date;
    /**
     * Gson maps this flag to the JSON key complete; a true value here is what lets Toolbox.update
     * take these results over.
     */
    @SerializedName("complete")
    private boolean isComplete;
    @ExcludeField
    private boolean isModified;
    private RealmList<ToolboxGivenAnswer> answers = new RealmList<>();
    private String feedback = "";

    @Override
    public void deleteCascade() {
        // Only the answer objects are cascaded; the date, both flags and the feedback are plain
        // values stored in this row.
        RealmCascadeKt.deleteAllFromRealmCascade(answers);
    }

    public final RealmList<ToolboxGivenAnswer> getAnswers() {
        return answers;
    }

    public final Date getDate() {
        return date;
    }

    public final String getFeedback() {
        return feedback;
    }

    public final boolean isComplete() {
        return isComplete;
    }

    public final boolean isModified() {
        return isModified;
    }

    /** The same flag under the property name Kotlin callers use. */
    public final boolean getModified() {
        return isModified;
    }

    public final void setAnswers(RealmList<ToolboxGivenAnswer> answers) {
        this.answers = answers;
    }

    public final void setComplete(boolean complete) {
        this.isComplete = complete;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public final void setModified(boolean modified) {
        this.isModified = modified;
    }

    public static final class Companion {
        private Companion() {}

        public final String getANSWERS() {
            return ToolboxResults.ANSWERS;
        }

        public final String getDATE() {
            return ToolboxResults.DATE;
        }

        public final String getFEEDBACK() {
            return ToolboxResults.FEEDBACK;
        }

        public final String getISCOMPLETE() {
            return ToolboxResults.ISCOMPLETE;
        }

        public final String getISMODIFIED() {
            return ToolboxResults.ISMODIFIED;
        }
    }
}
