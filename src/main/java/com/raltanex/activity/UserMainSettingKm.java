/*
 * Lets the user choose km or miles and saves the choice under "SpeedUnit" as "Meiles" or "KM".
 * DeviceSettingNewActivity.check_unit reads this key and sends the device a change when it differs
 * from scooterPara.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

public class UserMainSettingKm extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main_setting_km);

       

        RadioGroup unitRadioGroup=(RadioGroup)findViewById(R.id.radioGroupUnit);
        final RadioButton RadioButtonMeiles=(RadioButton) findViewById(R.id.RadioButtonMeiles);
        final RadioButton RadioButtonKM=(RadioButton) findViewById(R.id.RadioButtonKM);
		final SharedPreferencesClass sp=new SharedPreferencesClass(this);
        
		String stringtmp_UnitKM_Miles =sp.read_data("SpeedUnit");
		// Only a stored "Meiles", in any case, is preselected by the code; otherwise the initial
		// check comes from the layout. The check happens before the listener is attached, so it
		// writes nothing.
		if (stringtmp_UnitKM_Miles.equalsIgnoreCase("Meiles"))	{
			RadioButtonMeiles.setChecked(true);
		}
        
        unitRadioGroup.setOnCheckedChangeListener(new 
                RadioGroup.OnCheckedChangeListener(){  
                    // Saves at once on every change, with no confirm step.
                    public void onCheckedChanged(RadioGroup group,int checkedId){  
                        // An id that matches neither button writes nothing.
                        if(checkedId==RadioButtonMeiles.getId()){
                        	
                        	sp.wirte_data("SpeedUnit", "Meiles");
                        	
                        }else  if(checkedId==RadioButtonKM.getId()){
                        	sp.wirte_data("SpeedUnit", "KM");
                        }                      
                    }  
         });
        
		
        findViewById(R.id.deviceinfos_back).setOnClickListener(new 	View.OnClickListener() 
		{
			public void onClick(View v) {
				finish();
			}
		});
       

	}
}
