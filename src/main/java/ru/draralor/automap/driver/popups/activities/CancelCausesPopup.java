/*
 * Dialog activity where the driver gives a reason for cancelling a car task, either a preset radio
 * option or free text. onCreate reads the car task id, and create binds views and listeners and
 * starts in preset mode. Send validates the input, then an AsyncTask posts the reason through Api
 * on a pool thread. On success it marks the cached Task and CarTask in TaskManager as canceled and
 * broadcasts the result. isCustomReason, carTaskId and progress are shared between the click
 * listeners and the task callbacks.
 */
package ru.draralor.automap.driver.popups.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.enums.TaskStatus;
import ru.draralor.automap.driver.managers.TaskManager;
import ru.draralor.automap.driver.managers.TokenManager;
import ru.draralor.automap.driver.mapswithme.maps.MwmActivity;
import ru.draralor.automap.driver.models.CarTask;
import ru.draralor.automap.driver.models.Reason;
import ru.draralor.automap.driver.models.Task;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.utils.Utils;

public class CancelCausesPopup extends SuicidableDialog{

    private static final String LOG_TAG = CancelCausesPopup.class.getSimpleName();

    private RadioGroup radioGroup;
    /**
     * Tells onPreExecute whether to read the text field or the checked radio button.
     */
    private boolean isCustomReason = false;
    private EditText customReason;
    private Button btnCancel;
    private Long carTaskId;
    private TextView btnSendReason;
    private ProgressDialog progress;



    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_cancel_task_reasons);
        Intent intent = getIntent();

        if(intent != null){
            // The extra defaults to 0, and only a non-zero id leads to create, so without it no
            // views are bound.
            carTaskId = intent.getLongExtra(BaseActivityDialog.INTENT_KEY_CAR_ID, 0);
            if(carTaskId != 0){
                create(intent);
            }
        }
    }

    @Override
    public void create(Intent intent) {
        super.create(intent);
        carTaskId = intent.getLongExtra(BaseActivityDialog.INTENT_KEY_CAR_ID, 0);

        defineIU();
        setListeners();

        // Starting in preset mode also makes the Cancel button close the activity.
        setCustomReasonMode(false);
    }

    private void defineIU(){
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        customReason = (EditText) findViewById(R.id.customReason);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnSendReason = (Button) findViewById(R.id.btnSendReason);
    }

    private void setListeners(){
        setRadioGroupListener();
        setCustomReasonFieldListener();
        setBtnSendListener();
    }

    private void setRadioGroupListener(){
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the custom_reason option opens free-text mode; any other selection,
                // including the -1 sent when the selection is cleared, returns to preset mode.
                if(checkedId == R.id.custom_reason){
                    setCustomReasonMode(true);
                } else {
                    setCustomReasonMode(false);
                }
            }
        });
    }

    /**
     * Shows either the text field or the radio group, never both, and clears old text on entry.
     * The Cancel button means Back in custom mode and Cancel otherwise, so it is rebound on every
     * switch.
     */
    private void setCustomReasonMode(boolean customReasonMode){
        isCustomReason = customReasonMode;
        if(customReasonMode){
            customReason.setVisibility(View.VISIBLE);
            customReason.setText("");

            radioGroup.setVisibility(View.GONE);

            Utils.showSoftKeyboard(this, customReason);
        } else {

            customReason.setVisibility(View.GONE);
            radioGroup.setVisibility(View.VISIBLE);

            Utils.hideSoftKeyboard(this, customReason);
        }

        setBtnCancelListener(customReasonMode);
    }

    private void setCustomReasonFieldListener(){
        customReason.setOnKeyListener(new EditText.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // listen enter
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    Utils.hideSoftKeyboard(CancelCausesPopup.this, customReason);
                    return true;
                }

                return false;
            }
        });
    }

    private void setBtnCancelListener(boolean customReasonMode){

        if(customReasonMode){
            btnCancel.setText(getString(R.string.back));
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without clearing, custom_reason would stay checked and the send check would
                    // still pass. clearCheck fires the listener with -1, which already leaves
                    // custom mode.
                    radioGroup.clearCheck();

                    setCustomReasonMode(false);
                }
            });
        } else {
            btnCancel.setText(getString(R.string.cancel));
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void setBtnSendListener(){
        btnSendReason.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In custom mode custom_reason is the checked button, so the first test passes and
                // the text must also be non-empty. Whitespace-only text is accepted.
                if(radioGroup.getCheckedRadioButtonId() == -1){
                    showDangerWindow();
                } else if(isCustomReason && customReason.getText().toString().isEmpty()){
                    showDangerWindow();
                } else {
                    sendCancelCarTask();
                }
            }
        });
    }

    private void sendCancelCarTask(){
        // No input parameters; the Boolean result reports whether the request threw.
        AsyncTask<Void, Boolean, Boolean> cancelTaskTask = new AsyncTask<Void, Boolean, Boolean>(){
            private Reason reason;

            // An anonymous class has no constructor, so init is chained after creation to build
            // the Reason before execute.
            public AsyncTask<Void, Boolean, Boolean> init(){
                reason = new Reason();

                return this;
            }

            @Override
            protected void onPreExecute(){

                // The activity stays open with the progress shown until the request ends; the result
                // is then reported through a broadcast or a toast.
                showPreloader();

                // The reason is read from the views here, on the UI thread, before doInBackground
                // runs.
                if(isCustomReason){
                    reason.setReason(customReason.getText().toString());
                }else{
                    int id = radioGroup.getCheckedRadioButtonId();
                    // Validation has made sure some button is checked, so the lookup finds a view.
                    RadioButton radioButton = (RadioButton) radioGroup.findViewById(id);
                    reason.setReason(radioButton.getText().toString());
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean success = false;
                // A null token makes getValue throw inside the try, which is reported as failure.
                Token token = TokenManager.getToken();

                try{
                    // The call's return value is ignored: success means only that no exception was
                    // thrown.
                    Api.getService().cancelTask(reason, carTaskId, token.getValue());
                    success = true;
                }catch (Exception e){
                    e.printStackTrace();
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success){
                if(success){
                    // The broadcast is sent whenever the car task is cached, even if its Task is
                    // not. Statuses change only when both are found, and with no cached car task
                    // nothing is broadcast but the activity still closes.
                    CarTask carTask = TaskManager.INSTANCE.getCarTask(carTaskId);

                    if(carTask != null){
                        long taskId = carTask.getTaskId();
                        Task task = TaskManager.INSTANCE.getTask(taskId);

                        if(task != null){
                            // Status is stored as the enum's ordinal.
                            task.setStatus(TaskStatus.CANCELED.ordinal());
                            carTask.setStatus(TaskStatus.CANCELED.ordinal());
                            carTask.setStatusReason(reason.getReason());
                        }

                        // The broadcast carries the canceled status code under
                        // "intent_key_status".
                        Intent intent = new Intent("ru.draralor.automap.driver.mapswithme.maps.MwmActivity");
                        intent.putExtra("intent_key_status", MwmActivity.BROADCAST_STATUS_TASK_CANCELED);
                        sendBroadcast(intent);
                    }
                } else{
                    Toast.makeText(CancelCausesPopup.this, "Не удалось отменить задачу", Toast.LENGTH_SHORT).show();
                }

                // Runs on success and failure alike, so the activity always closes once the
                // request ends.
                dismissPreloader();
                finish();
            }
        }.init();

        cancelTaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showDangerWindow(){
        // Opens SetCausePopup as a prompt over this activity, which stays open with the input
        // kept.
        Intent intent = new Intent(CancelCausesPopup.this, SetCausePopup.class);
        startActivity(intent);
    }

    public void showPreloader(){
        // Not cancelable, so the back key cannot dismiss it while the request runs.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.task_deleting));
        progress.setCancelable(false);
        progress.show();
    }

    public void dismissPreloader(){
        // progress is null until the first send, and onStop may already have dismissed it.
        if(progress != null && progress.isShowing()){
            progress.dismiss();
        }
    }

    @Override
    protected void onStop(){
        // The request keeps running after onStop; its onPostExecute calls dismissPreloader again,
        // which the isShowing check makes harmless.
        dismissPreloader();
        super.onStop();
    }

}
