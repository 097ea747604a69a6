/*
 * Menu screen that lists the chart titles from the chart_type string array and opens the matching
 * chart or statistics screen when a row is tapped. The tapped row's position goes straight to
 * gotoChartAction, so the constants here are row positions and the array's order must match them.
 */
package it.braleren.glucowave;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartMenuActivity extends CustomActivity {
	 /**
	  * Row positions, not ChartActivity's chart type codes; the same names carry different numbers
	  * there.
	  */
	 protected static final int DAILY_LINE_CHART = 0;
	 protected static final int MONTHLY_LINE_CHART = 1;
	 protected static final int DAILY_DOT_CHART = 2;
	 protected static final int WEEKLY_LINE_CHART = 3;
	 protected static final int STATISTIC_LIST = 4;
	
	
	 protected SimpleAdapter adapter;
	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.chartmenu_layout);
	        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			String[] chartlist = getResources().getStringArray(R.array.chart_type);
			
			for (int i =0; i < chartlist.length; i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
		        map.put("title", chartlist[i]);
		        data.add(map);
		
			}
			
			// Binds each map's "title" entry to the row's title view.
			String[] from = new String[] { "title" };
	        int[] to = new int[] {  R.id.chartmenu_listview_title};
	        adapter =
	            new SimpleAdapter(this, data, R.layout.chartmenu_listview, from, to);
	        ListView listView = (ListView) findViewById(R.id.chartmenu_listview);
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					gotoChartAction(position);
				}
	        	
				
	        	
			});
			
	 }
		
	/**
	 * Starts one screen per known position; a position of 5 or more matches no case and does
	 * nothing.
	 */
	protected void gotoChartAction( int ACTION ) {
		switch ( ACTION ) {
				case DAILY_LINE_CHART:
					Intent serverIntent = new Intent(this, DailyLineChartActivity.class);
	        		startActivity(serverIntent);
					break;
				case MONTHLY_LINE_CHART:
					serverIntent = new Intent(this, MonthlyLineChartActivity.class);
	        		startActivity(serverIntent);	
					break;
				case DAILY_DOT_CHART:
					serverIntent = new Intent(this, DailyDotChartActivity.class);
	        		startActivity(serverIntent);	
					break;
	    		case WEEKLY_LINE_CHART:
	        		serverIntent = new Intent(this, WeeklyLineChartActivity.class);
	        		startActivity(serverIntent);	
	        		break;
	    		case STATISTIC_LIST:
	        		serverIntent = new Intent(this, StatisticActivity.class);
	        		startActivity(serverIntent);	
	        		break;
    		}
	}
    
}
