/*
 * Activity whose onCreate only sets the activity_operator_summary layout as its content, adding no
 * other behaviour.
 */
package nz.co.zaldelor.welcaliper.operatormanagement;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nz.co.zaldelor.welcaliper.R;

public class OperatorSummary extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_summary);
    }
}
