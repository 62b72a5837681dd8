/*
 * Realm model for one answer given to a toolbox question: an id, whether the answer was correct,
 * and the chosen answers as a list of integers, with a Companion returning the field-name strings.
 */
package nl.obdebex.android.model.objects.toolbox;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import nl.obdebex.android.cascade.CascadeDeletable;

public class ToolboxGivenAnswer extends RealmObject implements CascadeDeletable {
    public static final Companion Companion = new Companion();
    private static String ID = "id";
    private static String ANSWERS = "answers";
    private static String ISCORRECT = "isCorrect";

    private String id = "";
    /**
     * Gson reads and writes this flag under the JSON key correct instead of the field name
     * isCorrect.
     */
    @SerializedName("correct")
    private boolean isCorrect;
    private RealmList<Integer> answers = new RealmList<>();

    public final RealmList<Integer> getAnswers() {
        return answers;
    }

    public final String getId() {
        return id;
    }

    public final boolean isCorrect() {
        return isCorrect;
    }

    public final void setAnswers(RealmList<Integer> answers) {
        this.answers = answers;
    }

    public final void setCorrect(boolean correct) {
        this.isCorrect = correct;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Left empty because the object links no other Realm objects, only a string, a flag and
     * integer values stored in its own row.
     */
    @Override
    public void deleteCascade() {}

    public static final class Companion {
        private Companion() {}

        public final String getANSWERS() {
            return ToolboxGivenAnswer.ANSWERS;
        }

        public final String getID() {
            return ToolboxGivenAnswer.ID;
        }

        public final String getISCORRECT() {
            return ToolboxGivenAnswer.ISCORRECT;
        }
    }
}
