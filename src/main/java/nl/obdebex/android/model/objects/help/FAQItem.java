/*
 * Stores a single question-and-answer pair as a Realm object, read and written through the
 * realmGet$/realmSet$ accessors, with the Companion giving the two field names as strings.
 */
package nl.obdebex.android.model.objects.help;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class FAQItem extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String getANSWER() {
            return ANSWER;
        }

        public final String getQUESTION() {
            return QUESTION;
        }
    }

   /**
    * The values equal the names of the answer and question fields declared further down.
    */
   private static String QUESTION = "question";
   private static String ANSWER = "answer";

    public final String getAnswer() {
        return this.realmGet$answer();
    }

    public final String getQuestion() {
        return this.realmGet$question();
    }

    public final void setAnswer(String answer) {
        this.realmSet$answer(answer);
    }

    public final void setQuestion(String question) {
        this.realmSet$question(question);
    }



    /**
     * Holds only two strings and no related objects, so there is nothing to cascade.
     */
    @Override
    public void deleteCascade() {
    }




    private String answer;
    private String question;

    public String realmGet$answer() {
        return this.answer;
    }

    public String realmGet$question() {
        return this.question;
    }

    public void realmSet$answer(String answer) {
        this.answer = answer;
    }

    public void realmSet$question(String question) {
        this.question = question;
    }

    /**
     * Both texts default to an empty string rather than null, so getQuestion and getAnswer return
     * "" until they are set.
     */
    public FAQItem() {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$question("");
        this.realmSet$answer("");
    }
}
