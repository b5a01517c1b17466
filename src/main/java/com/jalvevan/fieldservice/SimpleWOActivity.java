/*
 * Base for the screens that show one work order. onCreate reads the item id and edit flag from the
 * intent, loads the order through FSActivity.loadWo and lets subclasses take it in through
 * loadWoForm and loadExtras; onResume reloads it while refreshOnResume is set. Subclasses supply
 * value objects, and addViews turns each into a row through getViewByValue; keepValue makes text
 * shown in those rows flow back into the values. The menu depends on list, edit and canEdit mode:
 * OK builds an update copy, lets updateWOValues fill it and uploads it with WOUpdateTask, while
 * edit and add open another screen whose result reloads the order. barcodeView is static state
 * shared between a row's scan button and the scanner's result.
 */
package com.jalvevan.fieldservice;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.jalvevan.fieldservice.adapter.BooleanValue;
import com.jalvevan.fieldservice.adapter.ButtonComboValue;
import com.jalvevan.fieldservice.adapter.ButtonLabelValue;
import com.jalvevan.fieldservice.adapter.ButtonTextValue;
import com.jalvevan.fieldservice.adapter.ButtonValue;
import com.jalvevan.fieldservice.adapter.ComboValue;
import com.jalvevan.fieldservice.adapter.CompositeValue;
import com.jalvevan.fieldservice.adapter.DateValue;
import com.jalvevan.fieldservice.adapter.DoubleButtonValue;
import com.jalvevan.fieldservice.adapter.DoubleValue;
import com.jalvevan.fieldservice.adapter.BigTextValue;
import com.jalvevan.fieldservice.adapter.SpinnerValue;
import com.jalvevan.fieldservice.adapter.TextValue;
import com.jalvevan.fieldservice.adapter.TitleValue;
import com.jalvevan.fieldservice.adapter.VirtualValue;
import com.jalvevan.fieldservice.adapter.WOValue;
import com.jalvevan.fieldservice.business.WO;
import com.jalvevan.fieldservice.business.utilities;
import com.jalvevan.fieldservice.client.WOUpdateTask;
import com.jalvevan.fieldservice.interfaces.ObjectConsumer;
import com.jalvevan.fieldservice.interfaces.WOUpdateHandler;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Base of the work-order screens: loads the order named by EXTRA_WOID, shows it in view, edit or
 * list mode, builds the rows of value objects and uploads the changes.
 */
public abstract class SimpleWOActivity extends AppCompatActivity {

    private static final String TAG = "dlo-fs-simple";
    /**
     * Request codes that route results in onActivityResult: 0 for the scanner, 100 for the edit
     * and add screens.
     */
    private static final int ACTIVITY_BARCODE = 0;
    private static final int ACTIVITY_EDIT = 100;

    /** The barcode row waiting for a scan result. */
    public static TextValue barcodeView;

    protected WO wo;
    /**
     * When false, onResume neither reloads the order nor refreshes, leaving that to the subclass.
     */
    protected boolean refreshOnResume = true;
    /**
     * Given to every row in list mode by addViews; null leaves the rows without a click handler.
     */
    protected View.OnClickListener onItemListener;
    protected ProgressDialog loadingDialog;
    private String itemId = "";
    /**
     * True when the intent carries EXTRA_EDIT as the long 1; this instance then offers the OK
     * menu.
     */
    private boolean editing;
    private boolean editor;
    private boolean canEdit;
    /**
     * List mode takes precedence in onCreateOptionsMenu and makes OK skip the base upload.
     */
    private boolean itemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extraItem = getIntent().getStringExtra("EXTRA_ITEMID");
        // Never null: a missing EXTRA_ITEMID becomes the empty string.
        itemId = extraItem == null ? "" : extraItem;
        // The flag must be a long extra, as the menu handlers put it (1L); an int extra reads as
        // the default 0 here and the screen opens in view mode.
        editing = getIntent().getLongExtra("EXTRA_EDIT", 0) == 1;
        // The order is loaded before loadExtras, so a subclass's loadExtras can already use wo.
        refreshWO();
        if (getIntent().getExtras() != null) {
            loadExtras(getIntent().getExtras());
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every subclass layout gets its toolbar wired as soon as it is set, so subclasses need
        // not call setToolbar themselves.
        super.setContentView(layoutResID);
        setToolbar(this);
    }

    /**
     * The layout's my_toolbar, when it has one, becomes the action bar with Up navigation.
     */
    static void setToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so the action bar is present
            // here.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void loadExtras(Bundle extras) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this runs right after onCreate, so the order is loaded a second time;
        // refresh(false) then clears any loading view and rebuilds the menu.
        if (refreshOnResume) {
            refreshWO();
            refresh(false);
        }
    }

    /**
     * force is not read by this base implementation.
     */
    public void refresh(boolean force) {
        // WOUpdateTask refreshes the screen once an upload is done.
        hideLoadingScreen();
        invalidateOptionsMenu();
    }

    protected void refreshWO() {
        wo = FSActivity.loadWo(this, getIntent());
        // A null order skips loadWoForm, so subclasses filling the form only ever receive a loaded
        // order.
        if (wo != null) {
            loadWoForm(wo);
        }
    }

    protected void loadWoForm(WO wo) {
    }

    public void doAfterUpdate() {
    }

    protected void galleryOpen(String path) {
    }

    public void setEditor(boolean editor) {
        this.editor = editor;
    }

    public boolean isEditor() {
        return editor;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    protected boolean canEdit() {
        return canEdit;
    }

    /**
     * Subclasses may return false to make the edit menu item do nothing.
     */
    public boolean canEditItem() {
        return true;
    }

    /**
     * Gate for OK; returning false leaves the screen as it is and uploads nothing.
     */
    public boolean validate() {
        return true;
    }

    protected void updateWOValues(WO wo) {
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemList(boolean itemList) {
        this.itemList = itemList;
    }

    /** The screen that adds an item to the list, or null when no item may be added. */
    protected Intent addItemRequest() {
        return null;
    }

    protected int getMenuItem() {
        return R.menu.menu_items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first matching mode wins: a list screen gets its list menu even while editing, and
        // the main menu appears only when none of list, editing or canEdit holds.
        if (itemList) {
            getMenuInflater().inflate(getMenuItem(), menu);
        } else if (isEditing()) {
            getMenuInflater().inflate(R.menu.menu_ok, menu);
        } else if (canEdit()) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.menu_wo) {
            Intent main = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the current task, so the main screen becomes its
            // only activity.
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(main);
            return true;
        }
        if (id == R.id.menu_config) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == R.id.menu_attendance) {
            startActivity(new Intent(this, AttendanceActivity.class));
            return true;
        }
        if (id == R.id.menu_additem) {
            Intent add = addItemRequest();
            // A null request, the base default, makes the add item a no-op that still consumes the
            // click.
            if (add != null) {
                add.putExtra("EXTRA_WOID", wo.getInternalId());
                add.putExtra("EXTRA_EDIT", 1L);
                startActivityForResult(add, ACTIVITY_EDIT);
            }
            return true;
        }
        if (id == R.id.menu_edit) {
            if (canEditItem()) {
                Intent edit = new Intent(this, getClass());
                // Copies every extra of this screen, order and item ids included, then sets the
                // edit flag, so the same class reopens on the same item in edit mode.
                edit.putExtras(getIntent());
                edit.putExtra("EXTRA_EDIT", 1L);
                startActivityForResult(edit, ACTIVITY_EDIT);
            }
            return true;
        }
        if (id == R.id.menu_ok) {
            // List screens that save handle it themselves.
            if (!itemList && validate()) {
                WO data = WO.getUpdateWO(this, wo);
                updateWOValues(data);
                uploadWO(data);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A scanner result is handled whatever its result code, so a cancelled scan still clears
        // the waiting row; an edit result reloads the order even when the editor was cancelled.
        if (requestCode == ACTIVITY_BARCODE) {
            setBarcodeResult(resultCode, intent);
        } else if (requestCode == ACTIVITY_EDIT) {
            // The editor saved the order: reload it before the screen rebuilds its rows, which
            // comes before onResume.
            refreshWO();
        }
    }

    /**
     * Fills the waiting barcode row with a scanner's result.
     */
    static void setBarcodeResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            String serialNumber = intent.getStringExtra("SCAN_RESULT");
            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            Log.d(TAG, "FORMAT:" + format + " / VALUE: " + serialNumber);
            if (serialNumber != null) {
                // Strips line feeds, carriage returns and spaces anywhere in the code: a scan of
                // "AB 12\r\n" becomes "AB12".
                serialNumber = serialNumber.replace("\n", "")
                        .replace("\r", "").replace(" ", "");
            }
            if (barcodeView != null) {
                barcodeView.setComponentValue(serialNumber);
            }
        }
        // Cleared on every result, success or not, so a later scan result cannot land on a stale
        // row.
        barcodeView = null;
    }

    protected void uploadWO(WO w) {
        activateProgress(true, R.string.all_saving);
        // The argument is the service path given to the task; per the note in refresh, the task
        // refreshes the screen itself once the upload is done.
        new WOUpdateTask(this).setWO(w).execute("workorder/update");
    }

    protected void uploadWO(WO w, Runnable onDone) {
        activateProgress(true, R.string.all_saving);
        // The handler hides the loading view before running onDone, so onDone runs with it already
        // gone.
        new WOUpdateTask(this).setWO(w).setHandler(() -> {
            hideLoadingScreen();
            onDone.run();
        }).execute("workorder/update");
    }

    protected void uploadWoOnline(int action, WO wo, WOUpdateHandler handler) {
        activateProgress(true, R.string.all_saving);
        FSActivity.uploadWoOnline(this, action, wo, handler);
    }

    public void activateProgress(boolean value) {
        // The one-argument form always uses the generic loading message.
        activateProgress(value, R.string.all_loading);
    }

    /**
     * Shows the layout's loading view with the message, or a loading dialog when the layout has
     * none; false hides both.
     */
    public void activateProgress(boolean value, int messageResId) {
        if (!value) {
            hideLoadingScreen();
        } else if (!FSActivity.legacyLoadingScreen(this, true, messageResId)) {
            showLoadingDialog();
        }
    }

    protected void showLoadingDialog() {
        // At most one dialog: a second call while one is showing reuses it instead of stacking
        // another.
        if (loadingDialog == null) {
            loadingDialog = Utilities.getLoadingDialog(this);
        }
    }

    protected void hideLoadingScreen() {
        FSActivity.legacyLoadingScreen(this, false, 0);
        DialogBuilder.hide(loadingDialog);
        // Nulled so the next showLoadingDialog builds a fresh dialog.
        loadingDialog = null;
    }

    protected void addViews(List<?> values) {
        addViews(values, true);
    }

    /**
     * Builds a row for each value into main_container; with clear false the rows are appended.
     */
    protected void addViews(List<?> values, boolean clear) {
        ViewGroup container = findViewById(R.id.main_container);
        if (clear) {
            // Without clearing, the new rows are added after the rows already there.
            container.removeAllViews();
        }
        LayoutInflater inflater = getLayoutInflater();
        for (Object o : values) {
            if (o == null) {
                continue;
            }
            // Every non-null element must be a TextValue; anything else throws ClassCastException
            // here.
            TextValue value = (TextValue) o;
            // A value added again keeps its row, so what the row holds (a spinner's list, a
            // selection, whether it is shown) survives the redraw.
            View v = value.getView();
            boolean drawnBefore = v != null;
            // A reused row must first be detached from its old parent, since ViewGroup.addView
            // throws IllegalStateException for a child that still has one.
            if (v == null) {
                v = getViewByValue(this, value, inflater);
            } else if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            if (itemList && onItemListener != null) {
                v.setOnClickListener(onItemListener);
            }
            // startHidden applies only to a row's first drawing, so a row a screen has since made
            // visible stays visible when the list is rebuilt.
            if (value.isStartHidden() && !drawnBefore) {
                v.setVisibility(View.GONE);
            }
            container.addView(v);
        }
    }

    /**
     * Inflates and fills the row of the value's class, binds it to the value and tags it with the
     * value's id.
     */
    public static View getViewByValue(Context context, TextValue value, LayoutInflater inflater) {
        View v;
        // The first matching instanceof branch wins, so a value whose class passes several checks
        // gets the earliest branch's row; the plain text row is the fallback.
        if (value instanceof VirtualValue) {
            // The value names its own layout; setView runs before the consumer, which receives the
            // freshly inflated row to fill.
            v = inflater.inflate(((VirtualValue) value).getViewID(), null);
            value.setView(v);
            ((VirtualValue) value).getConsumer().accept(v);
        } else if (value instanceof WOValue) {
            WOValue woValue = (WOValue) value;
            v = createWoViewByWo(context, inflater, woValue.getWo());
            if (woValue.getOnClickEvent() != null) {
                // The click hands the consumer the order's internal id, not the value's id.
                v.setOnClickListener(view -> woValue.getOnClickEvent().accept(woValue.getWo().getInternalId()));
            }
            value.setView(v);
        } else if (value instanceof TitleValue) {
            v = addTitleValue(inflater, (TitleValue) value);
        } else if (value instanceof CompositeValue) {
            v = newViewByCompositeValue(inflater, (CompositeValue) value);
        } else if (value instanceof ButtonValue) {
            ButtonValue button = (ButtonValue) value;
            v = inflater.inflate(R.layout.row_button, null);
            value.setView(v);
            Button b = v.findViewById(R.id.edit_text1);
            b.setText(value.getLabel1());
            b.setBackgroundResource(button.getBackgroundResource());
            // -1 means no icon; any other resource is drawn to the left of the text.
            if (button.getDrawable() != -1) {
                b.setCompoundDrawablesWithIntrinsicBounds(button.getDrawable(), 0, 0, 0);
            }
            b.setOnClickListener(button.getOcl());
        } else if (value instanceof ButtonLabelValue) {
            v = inflater.inflate(R.layout.row_button_label, null);
            value.setView(v);
        } else if (value instanceof ButtonTextValue) {
            ButtonTextValue button = (ButtonTextValue) value;
            v = newViewByTextValue(inflater, value, R.layout.row_button_text);
            // The serial or setting is typed, or filled by the scanner where the row has one.
            v.findViewById(R.id.edit_text1).setEnabled(true);
            Button b = v.findViewById(R.id.edit_button);
            b.setText(button.getButtonLabel());
            b.setBackgroundResource(button.getBackgroundResource());
            b.setOnClickListener(button.getOcl());
            Spinner spinner = v.findViewById(R.id.spinner);
            // Without an array the layout's spinner keeps its own visibility and the value gets no
            // spinner.
            if (button.getSpinnerArray() != null) {
                spinner.setAdapter(spinnerAdapter(context, button.getSpinnerArray()));
                spinner.setVisibility(View.VISIBLE);
                button.setSpinner(spinner);
            }
        } else if (value instanceof ButtonComboValue) {
            ButtonComboValue button = (ButtonComboValue) value;
            v = newViewByTextValue(inflater, value, R.layout.row_button_text);
            v.findViewById(R.id.edit_text1).setVisibility(View.GONE);
            Spinner spinner = v.findViewById(R.id.spinner);
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(spinnerAdapter(context, button.getSpinnerArray()));
            button.setSpinner(spinner);
            // The stored value is applied only after setSpinner has given the value its spinner.
            button.setComponentValue(value.getPureValue1());
            Button b = v.findViewById(R.id.edit_button);
            b.setText(R.string.label_wo_service_set_ssid);
            b.setBackgroundResource(button.getBackgroundResource());
            b.setOnClickListener(button.getOcl());
        } else if (value instanceof ComboValue) {
            ComboValue combo = (ComboValue) value;
            v = inflater.inflate(R.layout.row_spinner, null);
            value.setView(v);
            ((TextView) v.findViewById(R.id.label_text1)).setText(value.getLabel1());
            Spinner spinner = v.findViewById(R.id.edit_text1);
            // Without an adapter the spinner stays empty and getPosition is never used.
            if (combo.getDataAdapter() != null) {
                spinner.setAdapter(combo.getDataAdapter());
                spinner.setSelection(combo.getPosition());
            }
            // The picked entry becomes the value the screens read, then the value's own listener
            // runs.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only editable combos copy the picked text into value1; the setSelection
                    // above can also fire this callback when the spinner lays out, which writes
                    // the preset entry.
                    if (Boolean.TRUE.equals(combo.isEditable())) {
                        combo.setValue1((String) parent.getItemAtPosition(position));
                    }
                    if (combo.getOnItemSelectedListener() != null) {
                        combo.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (combo.getOnItemSelectedListener() != null) {
                        combo.getOnItemSelectedListener().onNothingSelected(parent);
                    }
                }
            });
            // A combo whose editable flag is null or false is shown disabled.
            spinner.setEnabled(Boolean.TRUE.equals(combo.isEditable()));
            combo.setSpinner(spinner);
        } else if (value instanceof SpinnerValue) {
            SpinnerValue spinnerValue = (SpinnerValue) value;
            v = inflater.inflate(R.layout.row_spinner, null);
            value.setView(v);
            ((TextView) v.findViewById(R.id.label_text1)).setText(value.getLabel1());
            Spinner spinner = v.findViewById(R.id.edit_text1);
            if (spinnerValue.getAdapter() != null) {
                // The value attaches its adapter and change listener to the spinner itself; the
                // listener is attached even without an adapter.
                spinnerValue.assignAdapter(spinner);
            }
            spinnerValue.assignChangeListener(spinner);
        } else if (value instanceof BooleanValue) {
            v = inflater.inflate(R.layout.row_boolean, null);
            value.setView(v);
            CheckBox check = v.findViewById(R.id.edit_text1);
            check.setText(value.getLabel1());
            // parseBoolean accepts only "true", ignoring case, so null, empty or any other text
            // leaves the box unchecked.
            check.setChecked(Boolean.parseBoolean(value.getPureValue1()));
            check.setEnabled(Boolean.TRUE.equals(value.isEditable()));
        } else if (value instanceof DateValue) {
            v = newViewByTextValue(inflater, value);
            TextView date = v.findViewById(R.id.edit_text1);
            // Not focusable, so a tap opens the date picker instead of the keyboard; the picker
            // starts at today, not at the value shown.
            date.setFocusable(false);
            date.setOnClickListener(view -> {
                Calendar c = Calendar.getInstance();
                new DatePickerDialog(context, (picker, year, month, day) -> {
                    // DatePickerDialog gives a zero-based month, hence month + 1; day 5 of month
                    // index 0 gives "05/01/" followed by the year padded to four digits, and
                    // Locale.US keeps ASCII digits on every device locale.
                    String text = String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year);
                    value.setValue1(text);
                    date.setText(text);
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            });
        } else if (value instanceof DoubleValue) {
            DoubleValue doubleValue = (DoubleValue) value;
            v = newViewByTextValue(inflater, value, R.layout.row_double);
            EditText second = v.findViewById(R.id.edit_text2);
            // Double-line rows stack the two fields by turning their shared parent LinearLayout
            // vertical.
            if (doubleValue.isDoubleLine()) {
                ((LinearLayout) second.getParent()).setOrientation(LinearLayout.VERTICAL);
            }
            second.setText(doubleValue.getValue2());
            keepValue(second, doubleValue::setValue2);
            second.setHint(doubleValue.getHint2());
            second.setEnabled(doubleValue.isEditable2());
            // Decimal mode makes both fields signed decimal numbers, overriding the integer or
            // email type newViewByTextValue may have set on the first.
            if (doubleValue.IsDecimal()) {
                int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                ((EditText) v.findViewById(R.id.edit_text1)).setInputType(number);
                second.setInputType(number);
            }
        } else if (value instanceof DoubleButtonValue) {
            DoubleButtonValue doubleButton = (DoubleButtonValue) value;
            v = newViewByTextValue(inflater, value, R.layout.row_double_button);
            ((TextView) v.findViewById(R.id.edit_text2)).setText(doubleButton.getValue2());
            v.findViewById(R.id.edit_button).setOnClickListener(doubleButton.getOcl());
        } else if (value instanceof BigTextValue) {
            v = newViewByTextValue(inflater, value);
            TextView text = v.findViewById(R.id.edit_text1);
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            text.setMinLines(3);
        } else {
            v = newViewByTextValue(inflater, value);
        }
        // The scan button is shown on whatever row layout the value got; tapping it records the
        // value as barcodeView before launching, so setBarcodeResult knows which row to fill.
        if (value.isBarcode()) {
            View scan = v.findViewById(R.id.button1);
            scan.setVisibility(View.VISIBLE);
            scan.setOnClickListener(view -> {
                barcodeView = value;
                try {
                    ((AppCompatActivity) context).startActivityForResult(
                            new Intent("com.google.zxing.client.android.SCAN"), ACTIVITY_BARCODE);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app answers the scanner's intent action.
                    Toast.makeText(context, R.string.msg_barcode_title, Toast.LENGTH_LONG).show();
                }
            });
        }
        // The value's id becomes the tag of every row built here.
        v.setTag(value.getId());
        return v;
    }

    private static ArrayAdapter<String> spinnerAdapter(Context context, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        // Dropdown entries use the platform's roomier layout, while the closed spinner uses the
        // compact one.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static View newViewByTextValue(LayoutInflater inflater, TextValue value) {
        return newViewByTextValue(inflater, value, R.layout.row_text);
    }

    /**
     * A label with an input that can be edited, or only read, as the value says.
     */
    private static View newViewByTextValue(LayoutInflater inflater, TextValue value, int layout) {
        // Inflating with a null root gives a row without parent layout params; the container
        // supplies default ones when the row is added.
        View v = inflater.inflate(layout, null);
        value.setView(v);
        ((TextView) v.findViewById(R.id.label_text1)).setText(value.getLabel1());
        TextView text = v.findViewById(R.id.edit_text1);
        // Set before keepValue registers, so the initial fill does not echo back into the value.
        text.setText(value.getValue1());
        keepValue(text, value::setValue1);
        text.setHint(value.getHint1());
        // A null editable flag counts as not editable.
        boolean editable = Boolean.TRUE.equals(value.isEditable());
        text.setEnabled(editable);
        // A length of zero or less means no limit; a length of 10 caps both typing and pasting at
        // 10 characters.
        if (value.getLength() > 0) {
            text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(value.getLength())});
        }
        // Integer input wins over email when both flags are set.
        if (value.IsInteger()) {
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (value.isEmail()) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        View delete = v.findViewById(R.id.edit_button);
        // Only layouts that have an edit_button can get the delete action.
        if (value.isDelete() && delete != null) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(value.getOnDeleteClickListener());
        }
        setRowColor(v, value);
        v.setTag(value.getId());
        return v;
    }

    /**
     * A read-only row of up to two labels and four values; an empty label gives its line to the
     * value.
     */
    public static View newViewByCompositeValue(LayoutInflater inflater, CompositeValue value) {
        View v = inflater.inflate(R.layout.row_composite, null);
        value.setView(v);
        // Each value is watched on the view that actually displays it, so later text changes reach
        // setValue1 and setValue2; the text is set first, so the initial fill is not echoed back.
        keepValue(setLabelled(v, R.id.label_text1, R.id.edit_text1, value.getLabel1(), value.getValue1()), value::setValue1);
        keepValue(setLabelled(v, R.id.label_text2, R.id.edit_text2, value.getLabel2(), value.getValue2()), value::setValue2);
        setOptional(v.findViewById(R.id.edit_text3), value.getValue3());
        keepValue(v.findViewById(R.id.edit_text3), value::setValue3);
        setOptional(v.findViewById(R.id.edit_text4), value.getValue4());
        keepValue(v.findViewById(R.id.edit_text4), value::setValue4);
        setOptional(v.findViewById(R.id.edit_text5), value.getValue5());
        setRowColor(v, value);
        v.setTag(value.getId());
        return v;
    }

    /**
     * A colour that a screen gives the value tints its row, light enough for the dark text; the
     * default, white, leaves the row as it is.
     */
    private static void setRowColor(View row, TextValue value) {
        // Opaque red 0xFFFF0000 becomes 0x60FF0000, the same colour at 96 of 255 alpha, about 38
        // percent.
        if (value.getColor() != Color.WHITE) {
            row.setBackgroundColor(ColorUtils.setAlphaComponent(value.getColor(), 0x60));
        }
    }

    /** Returns the view that shows the value. */
    private static TextView setLabelled(View v, int labelId, int valueId, String label, String value) {
        TextView labelView = v.findViewById(labelId);
        // With label "" and value "X", the label view shows "X", the value view is hidden and the
        // label view is returned, so keepValue watches the view that really shows the value.
        if (label.isEmpty()) {
            labelView.setText(value);
            setOptional(v.findViewById(valueId), null);
            return labelView;
        }
        labelView.setText(label);
        setOptional(v.findViewById(valueId), value);
        return v.findViewById(valueId);
    }

    /**
     * What the view comes to show, typed, scanned or set by setComponentValue, goes back to the
     * value, which the screens read.
     */
    private static void keepValue(TextView view, ObjectConsumer<String> setter) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, typed or programmatic, once the watcher is registered;
                // each keepValue call adds one more watcher, so a view passed twice writes twice.
                setter.accept(s.toString());
            }
        });
    }

    private static void setOptional(TextView view, String text) {
        view.setText(text);
        // Null and empty both hide the view, so an absent value takes no space.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static View addTitleValue(LayoutInflater inflater, TitleValue value) {
        View v = inflater.inflate(R.layout.row_title, null);
        value.setView(v);
        TextView title = v.findViewById(R.id.label_text1);
        title.setText(value.getLabel1());
        // A separator keeps the row but hides its text.
        title.setVisibility(value.isSeparator() ? View.GONE : View.VISIBLE);
        v.setTag(value.getId());
        return v;
    }

    /**
     * One summary row of an order: number and type, customer, address and state.
     */
    public static View createWoViewByWo(Context context, LayoutInflater inflater, WO wo) {
        View v = inflater.inflate(R.layout.row_wo, null);
        ((TextView) v.findViewById(R.id.label_text1)).setText(Utils.getWoTitle(context, wo));
        ((TextView) v.findViewById(R.id.edit_text1)).setText(wo.getNombreCliente());
        ((TextView) v.findViewById(R.id.edit_text2)).setText(utilities.getFormattedDateTime(wo.getFechaPedido()));
        ((TextView) v.findViewById(R.id.label_text2)).setText(wo.getEstado());
        // Tagged with the order's object id; when the row is built through getViewByValue, that
        // tag is then replaced by the value's id.
        v.setTag(wo.getObjectId());
        return v;
    }
}
