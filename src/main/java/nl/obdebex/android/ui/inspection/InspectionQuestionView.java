/*
 * Shows one inspection question as a row with three exclusive toggles: ok, not ok and not
 * applicable. Beneath them sit either an add-remark button or a remark summary. Setting the item
 * or the result rebinds the whole row through bindViews. That call shows the stored answer,
 * registers a Realm change listener on the result and decides which of the button or the summary
 * is visible. Tapping a toggle writes the answer to the default Realm in a transaction. A "nok"
 * answer, or a click on the remark area, first makes sure the result has a Remark and then hands
 * item and remark to the OpenRemarkListener. Read-only rows disable the toggles and attach no
 * click handlers.
 */
package nl.obdebex.android.ui.inspection;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.model.objects.inspection.InspectionItem;
import nl.obdebex.android.model.objects.inspection.InspectionItemResult;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerFragment;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView;
import nl.obdebex.android.util.ExtensionsKt;
import nl.obdebex.android.widget.ExclusiveRadioGroup;

public final class InspectionQuestionView extends FrameLayout {

    /**
     * Maps view ids to views found once by findCachedView. It is created on first use.
     */
    private HashMap viewCache;

    /**
     * Supplies the question title. ensureRemark also passes it to the open-remark listener.
     */
    private InspectionItem inspectionItem;
    /**
     * Managed Realm object that is read and written directly. Most methods check isValid before
     * using it, so a deleted result leaves the row unchanged.
     */
    private InspectionItemResult inspectionResult;
    /**
     * Optional. When it is null, ensureRemark still creates the remark but opens nothing.
     */
    private OpenRemarkListener openRemarkListener;
    /**
     * Fixed at construction. It decides whether the toggles are enabled, whether click handlers
     * are attached and how the remark summary and the photo viewer behave.
     */
    private final boolean readOnly;
    // True while bindViews checks the stored answer, so the toggle callback doesn't write it back.
    private boolean binding;
    // One listener per row, moved to the new result in setInspectionResult. Deleted or missing
    // remarks are ignored, so the summary keeps showing its last remark.
    private final RealmChangeListener<InspectionItemResult> resultChangeListener = new RealmChangeListener<InspectionItemResult>() {
        @Override
        public final void onChange(InspectionItemResult result) {
            // The result may have been deleted since the listener was added, and reading a deleted
            // Realm object throws.
            if (result.isValid()) {
                Remark remark = result.getRemark();
                if (remark != null && remark.isValid()) {
                    ((SmallRemarkView) InspectionQuestionView.this.findCachedView(R.id.remarkContainer)).setRemark(remark);
                    // Recomputed because an edit such as clearing the text or removing the last
                    // photo can change whether the summary is shown.
                    InspectionQuestionView.this.setRemarkVisible(InspectionQuestionView.this.isRemarkComplete());
                }
            }

        }
    };

    public InspectionQuestionView(Context context, boolean readOnly) {
        super(context);
        this.readOnly = readOnly;
        // Inflates the row layout straight into this FrameLayout, so every child id can be found
        // with findViewById on this view.
        View v = View.inflate(context, R.layout.row_inspection_question, this);
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The add-remark button and the remark summary are never both visible: true shows the summary,
     * false shows the button.
     */
    private final void setRemarkVisible(boolean visible) {
        if (visible) {
            Button addRemark = (Button) this.findCachedView(R.id.addRemark);
            addRemark.setVisibility(View.GONE);
            SmallRemarkView remarkContainer = (SmallRemarkView) this.findCachedView(R.id.remarkContainer);
            remarkContainer.setVisibility(View.VISIBLE);
        } else {
            Button addRemark = (Button) this.findCachedView(R.id.addRemark);
            addRemark.setVisibility(View.VISIBLE);
            SmallRemarkView remarkContainer = (SmallRemarkView) this.findCachedView(R.id.remarkContainer);
            remarkContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Runs in two steps. A transaction attaches a Remark to the result, reusing the existing one
     * or creating a new one. After the commit, the remark is read back and passed to the listener.
     * Calling it again on a result that already has a remark only reopens that remark.
     */
    private final void ensureRemark() {
        Realm realm = Realm.getDefaultInstance();
        if (realm != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public final void execute(Realm transactionRealm) {
                    InspectionItemResult result = InspectionQuestionView.this.getInspectionResult();
                    if (result != null) {
                        // Same field as result above, so the null branch is never reached here.
                        // The remark check alone decides whether a new object is created.
                        InspectionItemResult currentResult = InspectionQuestionView.this.getInspectionResult();
                        Remark remark;
                        if (currentResult == null || (remark = currentResult.getRemark()) == null) {
                            // Create a remark when the result has none yet
                            remark = transactionRealm.createObject(Remark.class);
                        }
                        // Reassigns an existing remark to itself, or links the remark just created
                        // to the result.
                        result.setRemark(remark);
                    }
                }
            });
            InspectionItemResult result = this.inspectionResult;
            // Reads the remark after the commit, so a newly created remark is already linked here.
            // The callback result only tells whether a listener was present.
            ExtensionsKt.letIfValid(this.inspectionItem, result != null ? result.getRemark() : null, (InspectionItem item, Remark remark) -> {
                OpenRemarkListener listener = InspectionQuestionView.this.getOpenRemarkListener();
                if (listener != null) {
                    listener.openRemark(item, remark);
                    return Unit.INSTANCE;
                }
                return null;
            });
            // Closed only after the listener has run, so the remark handed to it was read while
            // this Realm instance was still open.
            realm.close();
        }

    }

    /**
     * Builds a new exclusive group for the three toggles, sets their enabled state and then binds
     * the rest only when the result is valid. Remark visibility and click handlers are refreshed
     * even when the result is null or deleted.
     */
    private final void bindViews() {
        // The order ok, nok, na is the order in which ExclusiveRadioGroup receives the toggles.
        CompoundButton[] buttons = new CompoundButton[3];
        ToggleButton toggle = (ToggleButton) this.findCachedView(R.id.buttonOk);
        buttons[0] = toggle;
        toggle = (ToggleButton) this.findCachedView(R.id.buttonNok);
        buttons[1] = toggle;
        toggle = (ToggleButton) this.findCachedView(R.id.buttonNA);
        buttons[2] = toggle;
        // Store the chosen answer; a "nok" answer always requires a remark
        Function1<CompoundButton, Unit> onButtonChecked = (CompoundButton button) -> {
            if (InspectionQuestionView.this.binding) {
                return Unit.INSTANCE;
            }
            if (Intrinsics.areEqual(button, InspectionQuestionView.this.findCachedView(R.id.buttonOk))) {
                InspectionQuestionView.this.setAnswer("ok");
                InspectionQuestionView.this.setRemarkVisible(InspectionQuestionView.this.isRemarkComplete());
            } else if (Intrinsics.areEqual(button, InspectionQuestionView.this.findCachedView(R.id.buttonNok))) {
                InspectionQuestionView.this.setAnswer("nok");
                // The answer is stored before the remark is created, so the remark always belongs
                // to a result that already says "nok". The summary is shown without checking
                // isRemarkComplete, because a "nok" answer counts as complete anyway.
                InspectionQuestionView.this.ensureRemark();
                InspectionQuestionView.this.setRemarkVisible(true);
            } else if (Intrinsics.areEqual(button, InspectionQuestionView.this.findCachedView(R.id.buttonNA))) {
                InspectionQuestionView.this.setAnswer("na");
                InspectionQuestionView.this.setRemarkVisible(InspectionQuestionView.this.isRemarkComplete());
            }
            return Unit.INSTANCE;
        };
        // Exclusivity is set up before the stored answer is checked below. Checking a toggle there
        // unchecks the others, but the callback skips it: no answer is written and no remark made.
        new ExclusiveRadioGroup(buttons, onButtonChecked);
        // Enabled state is set on every bind, so a reused row never keeps the state of an earlier
        // binding.
        if (!this.readOnly) {
            toggle = (ToggleButton) this.findCachedView(R.id.buttonOk);
            toggle.setEnabled(true);
            toggle = (ToggleButton) this.findCachedView(R.id.buttonNok);
            toggle.setEnabled(true);
            toggle = (ToggleButton) this.findCachedView(R.id.buttonNA);
            toggle.setEnabled(true);
        } else {
            toggle = (ToggleButton) this.findCachedView(R.id.buttonOk);
            toggle.setEnabled(false);
            toggle = (ToggleButton) this.findCachedView(R.id.buttonNok);
            toggle.setEnabled(false);
            toggle = (ToggleButton) this.findCachedView(R.id.buttonNA);
            toggle.setEnabled(false);
        }

        // A null or deleted result leaves the question text, the toggles and the summary showing
        // whatever they showed before.
        RealmObject currentResult = this.inspectionResult;
        if (currentResult != null && currentResult.isValid()) {
            TextView question = (TextView) this.findCachedView(R.id.question);
            InspectionItem item = this.inspectionItem;
            question.setText(item != null ? item.getTitle() : null);
            InspectionItemResult itemResult = this.inspectionResult;
            String answer;
            if (itemResult != null) {
                answer = itemResult.getResult();
            } else {
                answer = null;
            }

            // Guards the programmatic setChecked calls below. Without it, binding a stored "nok"
            // would write the answer again and run ensureRemark, which would open the remark.
            this.binding = true;
            if (answer != null) {
                // Unknown or null answers leave all toggles unchecked.
                switch (answer) {
                    case "na":
                        toggle = (ToggleButton) this.findCachedView(R.id.buttonNA);
                        toggle.setChecked(true);
                        break;
                    case "ok":
                        toggle = (ToggleButton) this.findCachedView(R.id.buttonOk);
                        toggle.setChecked(true);
                        break;
                    case "nok":
                        toggle = (ToggleButton) this.findCachedView(R.id.buttonNok);
                        toggle.setChecked(true);
                }
            }
            this.binding = false;

            // Registered after the toggles are set, so those calls cannot fire it.
            currentResult = this.inspectionResult;
            if (currentResult != null) {
                // Adding the same listener again, as setting the item and then the result does,
                // keeps one registration.
                currentResult.addChangeListener(this.resultChangeListener);
            }

            itemResult = this.inspectionResult;
            if (itemResult != null) {
                Remark remark = itemResult.getRemark();
                if (remark != null) {
                    ((SmallRemarkView) this.findCachedView(R.id.remarkContainer)).setRemark(remark);
                }
            }

            ((SmallRemarkView) this.findCachedView(R.id.remarkContainer)).setComplete(this.readOnly);
        }

        // For example, an "ok" answer with no remark hides the summary and shows the add-remark
        // button.
        this.setRemarkVisible(this.isRemarkComplete());
        // Both the add-remark button and the summary route to ensureRemark, so tapping either one
        // opens or creates the remark.
        if (!this.readOnly) {
            ((Button) this.findCachedView(R.id.addRemark)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    InspectionQuestionView.this.ensureRemark();
                }
            });
            ((SmallRemarkView) this.findCachedView(R.id.remarkContainer)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    InspectionQuestionView.this.ensureRemark();
                }
            });
        }

    }

    // True when the answer is "nok" or the remark has content: unsafe flag, non-blank text or photos
    private final boolean isRemarkComplete() {
        // A null or deleted result returns false, whatever the remark holds.
        RealmObject currentResult = this.inspectionResult;
        boolean complete = false;
        if (currentResult != null && currentResult.isValid()) {
            InspectionItemResult result = this.inspectionResult;
            String answer;
            if (result != null) {
                answer = result.getResult();
            } else {
                answer = null;
            }

            // Breaking out of either labelled block lands on complete = true, while every early
            // return gives false. For example, answer "ok", remark text "  " and two photos: not
            // "nok", not unsafe and blank text all fall through, then the photo count of 2 breaks
            // remarkCheck and the result is true.
            answerCheck:
            {
                if ("nok".equals(answer)) {
                    break answerCheck;
                }

                remarkCheck:
                {
                    result = this.inspectionResult;
                    if (result != null) {
                        Remark unsafeRemark = result.getRemark();
                        if (unsafeRemark != null) {
                            boolean unsafe = unsafeRemark.isUnsafe();
                            if (unsafe) {
                                break remarkCheck;
                            }
                        }
                    }

                    result = this.inspectionResult;
                    if (result != null) {
                        Remark textRemark = result.getRemark();
                        if (textRemark != null) {
                            String text = textRemark.getText();
                            if (text != null) {
                                boolean blank = StringsKt.isBlank(text);
                                if (!blank) {
                                    break remarkCheck;
                                }
                            }
                        }
                    }

                    // Reached only when the remark is neither unsafe nor has non-blank text, so
                    // photos are the last thing that can make it complete.
                    result = this.inspectionResult;
                    if (result == null) {
                        return complete;
                    }

                    Remark remark = result.getRemark();
                    if (remark == null) {
                        return complete;
                    }

                    RealmList<Photo> photos = remark.getPhotos();
                    if (photos == null) {
                        return complete;
                    }

                    int photoCount = photos.size();
                    if (photoCount <= 0) {
                        return complete;
                    }
                }
            }

            complete = true;
        }

        return complete;
    }

    /**
     * Writes the answer string inside a transaction on the default Realm. Nothing is written when
     * the result is null or deleted.
     */
    private final void setAnswer(final String answer) {
        RealmObject currentResult = this.inspectionResult;
        if (currentResult != null && currentResult.isValid()) {
            Realm realm = Realm.getDefaultInstance();
            if (realm != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public final void execute(Realm realm) {
                        InspectionItemResult result = InspectionQuestionView.this.getInspectionResult();
                        if (result != null) {
                            result.setResult(answer);
                        }

                    }
                });
                realm.close();
            }
        }

    }

    public final boolean isReadOnly() {
        return this.readOnly;
    }

    public final InspectionItem getInspectionItem() {
        return this.inspectionItem;
    }

    public final InspectionItemResult getInspectionResult() {
        return this.inspectionResult;
    }

    public final OpenRemarkListener getOpenRemarkListener() {
        return this.openRemarkListener;
    }

    /**
     * Rebinds without removing the result listener. bindViews adds the same listener again to the
     * current result.
     */
    public final void setInspectionItem(InspectionItem inspectionItem) {
        this.inspectionItem = inspectionItem;
        this.bindViews();
    }

    /**
     * The listener is removed from the old result before the field changes. Otherwise edits to a
     * result this row no longer shows would still update its summary.
     */
    public final void setInspectionResult(InspectionItemResult inspectionResult) {
        RealmObject previousResult = this.inspectionResult;
        if (previousResult != null) previousResult.removeChangeListener(this.resultChangeListener);
        this.inspectionResult = inspectionResult;
        this.bindViews();
    }

    /**
     * Sets the same field as setOpenRemarkListener, and whichever is called last wins.
     */
    public final void setOnOpenRemarkListener(OpenRemarkListener listener) {
        this.openRemarkListener = listener;
    }

    public final void setOpenRemarkListener(OpenRemarkListener openRemarkListener) {
        this.openRemarkListener = openRemarkListener;
    }

    /**
     * Both handlers belong to the photo picker inside the remark summary. Adding a photo opens the
     * fragment's image source dialog for that remark. Tapping a photo shows it full screen and
     * passes this row's read-only flag.
     */
    public final void setPhotoPickerBaseFragment(final PhotoPickerFragment photoPickerBaseFragment) {
        SmallRemarkView remarkContainer = (SmallRemarkView) this.findCachedView(R.id.remarkContainer);
        ((PhotoPickerView) remarkContainer.findCachedView(R.id.photoPicker)).setOnAddClickListener(new RemarkAddCallback(photoPickerBaseFragment));
        remarkContainer = (SmallRemarkView) this.findCachedView(R.id.remarkContainer);
        ((PhotoPickerView) remarkContainer.findCachedView(R.id.photoPicker)).setOnPhotoClickListener((Remark remark, Photo photo) -> {
            photoPickerBaseFragment.showFullScreenPhoto(remark, photo, InspectionQuestionView.this.isReadOnly());
            return Unit.INSTANCE;
        });
    }

    /**
     * A null result from findViewById is cached as well, but get then returns null again, so
     * missing ids are looked up anew on every call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(i);

        if (view == null) {
            view = this.findViewById(i);
            this.viewCache.put(i, view);
        }

        return view;
    }

    /**
     * Implemented by the host so it can open the remark editor. It is called only from
     * ensureRemark, after the remark has been saved.
     */
    public interface OpenRemarkListener {
        void openRemark(InspectionItem item, Remark remark);
    }
}
