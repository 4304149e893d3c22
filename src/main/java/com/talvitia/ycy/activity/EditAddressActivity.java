/*
 * Lets the user create or edit a delivery address. The address to edit comes from saved state or
 * from the intent extras, and a null address means a new one is being created. GetCitiesTask loads
 * a province-to-cities map in the background, and bindCities then fills two linked spinners from
 * it. The save button checks every field and sends them through SaveAddressTask. On success the
 * saved AddressInfo is returned under "address", with result code 1002 for a new address or
 * RESULT_OK for an edited one.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talvitia.mmx.R;
import com.talvitia.utils.StringUtil;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.domain.AddressInfo;
import com.talvitia.ycy.tasks.GetCitiesTask;
import com.talvitia.ycy.tasks.SaveAddressTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditAddressActivity extends Activity{
	
	private EditText consigneeEdit;//收件人
	
	private EditText cellphoneEdit;//手机号
	
	private Spinner provinceSpinner;//省份
	
	private Spinner citySpinner;//城市
	
	private EditText addressEdit;//详细地址
	
	private ImageView defaultImage;//默认地址开关
	
	private View saveLayout;//保存按钮
	
	//临时保存
	private AddressInfo address;
	
	/**
	 * Starts false for a new address and is sent to the server as "1" or "0".
	 */
	private boolean isDefault;
	
	/**
	 * Maps each province to its cities. It stays null until getCitiesListener succeeds, and
	 * bindCities reads it.
	 */
	private Map<String,List<String>> citiesMap;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);
		
		View cancelText=findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		saveLayout=findViewById(R.id.saveLayout);
		saveLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String consignee=consigneeEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(consignee)){
					MessageBox.show(EditAddressActivity.this, "请输入收件人");
					return;
				}
				
				String cellphone=cellphoneEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(cellphone)){
					MessageBox.show(EditAddressActivity.this, "请输入手机号");
					return;
				}
				if(!StringUtil.isMobileNO(cellphone)){
					MessageBox.show(EditAddressActivity.this, "无效的手机号");
					return;
				}
				
				// Before the cities arrive the spinner has no adapter, so getSelectedItem yields
				// null and this check stops the save.
				String province=(String)provinceSpinner.getSelectedItem();
				if(StringUtil.isEmptyOrNull(province)){
					MessageBox.show(EditAddressActivity.this, "请选择省份");
					return;
				}
				
				String city=(String)citySpinner.getSelectedItem();
				if(StringUtil.isEmptyOrNull(city)){
					MessageBox.show(EditAddressActivity.this, "请选择城市");
					return;
				}
				
				String addressText=addressEdit.getText().toString();
				if(StringUtil.isEmptyOrNull(addressText)){
					MessageBox.show(EditAddressActivity.this, "请输入详细地址");
					return;
				}
				
				// Only the failure branches of saveAddressListener turn this back on, so a second
				// tap cannot start another save while one runs. On success the activity finishes
				// instead.
				saveLayout.setEnabled(false);
				
				SaveAddressTask task=new SaveAddressTask();
				task.setTaskListener(saveAddressListener);
				
				Map<String,String> params=new HashMap<String,String>();
				// An id of 0 marks a new address; when editing, the existing id is sent so the
				// server can tell which address to update.
				params.put("id",(address!=null?address.getId():0)+"");
				params.put("consignee", consignee);
				params.put("cellphone",cellphone);
				params.put("province", province);
				params.put("city", city);
				params.put("address", addressText);
				params.put("default", isDefault?"1":"0");
				task.execute(params);
			}
			
		});
				
		consigneeEdit=(EditText)findViewById(R.id.consigneeEdit);
		cellphoneEdit=(EditText)findViewById(R.id.cellphoneEdit);
		provinceSpinner=(Spinner)findViewById(R.id.provinceSpinner);
		citySpinner=(Spinner)findViewById(R.id.citySpinner);
		addressEdit=(EditText)findViewById(R.id.addressEdit);
		defaultImage=(ImageView)findViewById(R.id.defaultImage);
		defaultImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				isDefault=!isDefault;
				defaultImage.setImageResource(isDefault?R.drawable.kaiguan_kai:R.drawable.kaiguan_guan);
			}
			
		});
		
		// Saved state wins over the intent extras, so a recreated activity keeps the address it
		// was editing.
		if(savedInstanceState!=null){
			address=(AddressInfo)savedInstanceState.get("address");
		}else{
			Bundle bundle = getIntent().getExtras();
			if(bundle!=null)
				address=(AddressInfo)bundle.get("address");
		}
		
		// Province and city are not set here, because the spinners have no items yet; bindCities
		// selects them once the lists arrive.
		if(address!=null){
			consigneeEdit.setText(address.getConsignee());
			cellphoneEdit.setText(address.getCellphone());
			addressEdit.setText(address.getAddress());
			isDefault=address.getIsDefault()==1;
			defaultImage.setImageResource(isDefault?R.drawable.kaiguan_kai:R.drawable.kaiguan_guan);
		}
		
		//获取省份城市列表
		GetCitiesTask task=new GetCitiesTask();
		task.setTaskListener(getCitiesListener);
		task.execute();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is written only when editing, so after a restore a new-address screen still has
		// a null address.
		if(address!=null)
			outState.putSerializable("address", address);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate and assigns the same saved value again.
		address=(AddressInfo)savedInstanceState.get("address");
	}
	
	/**
	 * Must run only after citiesMap is set. The province order follows the map's key-set iteration
	 * order, and the saved province and city are reselected by their position in these lists.
	 */
	private void bindCities(){
		List<String> provinces=new ArrayList<String>(citiesMap.keySet());
		ArrayAdapter<String> provinceAdapter=new ArrayAdapter<String>(EditAddressActivity.this, android.R.layout.simple_spinner_item, provinces);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		provinceSpinner.setAdapter(provinceAdapter);
		
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Spinner spin=(Spinner)parent;
				String provinceStr=(String)spin.getItemAtPosition(position);					
								
				// Keeps the current city list when the selected city already belongs to this
				// province. For example, editing an address in province A with city X: bindCities
				// binds A's cities and selects X, and the later callback for A finds X and
				// returns. Picking province B instead replaces the list, and the selection falls
				// to B's first city.
				if(citiesMap.get(provinceStr).contains(citySpinner.getSelectedItem())) return;
				ArrayAdapter<String> adapter=new ArrayAdapter<String>(EditAddressActivity.this, android.R.layout.simple_spinner_item, citiesMap.get(provinceStr));
				citySpinner.setAdapter(adapter);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		int selProvinceIndex=0;
		
		if(address!=null){
			// indexOf gives -1 when the saved province is missing from the list, so the first
			// province is used instead.
			selProvinceIndex=provinces.indexOf(address.getProvince());
			if(selProvinceIndex<0)
				selProvinceIndex=0;
		}
		
		// Selecting with animate true fires onItemSelected later (posted); it keeps the city list
		// bound below, which already holds the province's cities, so the saved city stays selected.
		provinceSpinner.setSelection(selProvinceIndex, true);
		
		List<String> cities=citiesMap.get(provinces.get(selProvinceIndex));
		ArrayAdapter<String> cityAdapter=new ArrayAdapter<String>(EditAddressActivity.this, android.R.layout.simple_spinner_item, cities);
		citySpinner.setAdapter(cityAdapter);
		
		if(address!=null){
			int selCityIndex=cities.indexOf(address.getCity());
			// After setAdapter the first city is already selected, so only a positive index needs
			// a call; a not-found -1 leaves the first city selected.
			if(selCityIndex>0){
				citySpinner.setSelection(selCityIndex, true);
			}
		}
	}
	
	private TaskListener getCitiesListener=new TaskListener(){

		@SuppressWarnings("unchecked")
		@Override
		public void onComplete(DataResult result) {
			// A state of 0 means the task ran to the end, and an error code of 0 means it
			// succeeded. Only then is the result data treated as the province-to-cities map.
			if(result.state==0){
				//任务执行结束
				if(result.getErrCode()==0){
					citiesMap=(Map<String,List<String>>)result.data;
					bindCities();
				}else{
					MessageBox.show(EditAddressActivity.this, result.getErrMsg());
				}
			}else{
				//任务异常
				MessageBox.show(EditAddressActivity.this, "访问异常，请重试");
			}
		}
		
	};
	
	private TaskListener saveAddressListener=new TaskListener(){

		@Override
		public void onComplete(DataResult result) {
			if(result.state==0){
				//任务执行结束
				if(result.getErrCode()==0){
					final AddressInfo addr=(AddressInfo)result.data;
					
					// The result is set only when the user dismisses the success message, and the
					// activity then closes.
					MessageBox.show(EditAddressActivity.this, "保存成功", new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Intent data=new Intent();
							data.putExtra("address", addr);
							
							// The result code tells the caller whether this was a new address
							// (1002) or an edit (RESULT_OK).
							if(address==null)
								setResult(1002, data);
							else
								setResult(RESULT_OK, data);
							
							finish();
						}
						
					});
				}else{
					saveLayout.setEnabled(true);
					MessageBox.show(EditAddressActivity.this, result.getErrMsg());
				}
			}else{
				//任务异常
				saveLayout.setEnabled(true);
				MessageBox.show(EditAddressActivity.this,"访问异常，请重试");
			}
		}
		
	};
}
