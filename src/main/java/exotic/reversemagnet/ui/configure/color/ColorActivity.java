/*
 * Screen for choosing an LED color from a fixed palette and whether it applies in low battery
 * mode. The caller builds the start intent with getStartingIntent and gets both values back under
 * the same extra keys when the user taps done. Up navigation and the back button return
 * RESULT_CANCELED with no data. The chosen color lives in currentColor, which the palette listener
 * updates and the done action reads.
 */
package exotic.reversemagnet.ui.configure.color;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.thebluealliance.spectrum.SpectrumPalette;

import exotic.reversemagnet.R;

public class ColorActivity extends AppCompatActivity {

    /**
     * Keys shared by the starting intent and the result intent.
     */
    public static final String EXTRA_BATTERY = "EXTRA_BATTERY";
    public static final String EXTRA_COLOR = "EXTRA_COLOR";

    private SpectrumPalette palette;
    private CheckBox batteryCheckBox;
    private int currentColor;

    public static Intent getStartingIntent(Context context, @ColorInt int currentColor, boolean lowInBatteryMode){
        Intent intent = new Intent(context, ColorActivity.class);
        intent.putExtra(EXTRA_COLOR, currentColor);
        intent.putExtra(EXTRA_BATTERY, lowInBatteryMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Red is used when the caller passed no color.
        currentColor = getIntent().getIntExtra(EXTRA_COLOR, Color.RED);
        boolean lowInBattery = getIntent().getBooleanExtra(EXTRA_BATTERY, false);

        batteryCheckBox = findViewById(R.id.cb_low_battery);
        batteryCheckBox.setChecked(lowInBattery);

        palette = findViewById(R.id.sp_palette);
        // Palette colors come from the ledColors array resource, laid out in three columns.
        int colors[] = this.getResources().getIntArray(R.array.ledColors);
        palette.setColors(colors);
        palette.setSelectedColor(currentColor);
        palette.setFixedColumnCount(3);
        palette.setOnColorSelectedListener(new SpectrumPalette.OnColorSelectedListener() {
            @Override
            public void onColorSelected(@ColorInt int color) {
                // Only remembered here; nothing is returned until done is tapped.
                currentColor = color;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_color, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_done:
                Intent data = new Intent();
                data.putExtra(EXTRA_COLOR, currentColor);
                // The checkbox is read at the moment done is tapped.
                data.putExtra(EXTRA_BATTERY, batteryCheckBox.isChecked());
                setResult(RESULT_OK, data);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is handled like up: the result is cancelled and no color or battery value is
        // delivered.
        setResult(RESULT_CANCELED);
        finish();
    }
}
