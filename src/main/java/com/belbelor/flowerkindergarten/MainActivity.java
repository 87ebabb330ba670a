/*
 * Main screen after login, built on TabActivity. onCreate adds four tabs in a fixed order: home,
 * class, study and personal. Each tab hosts its own ActivityGroup, started through an Intent. The
 * tag string identifies the tab, and the visible label comes from a string resource.
 */
package com.belbelor.flowerkindergarten;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.belbelor.flowerkindergarten.classOfSchool.ClassActivityGroup;
import com.belbelor.flowerkindergarten.growUp.GrowUpActivityGroup;
import com.belbelor.flowerkindergarten.personal.PersonalActivityGroup;
import com.belbelor.flowerkindergarten.study.StudyActivityGroup;
import com.tordara.yeylsb.R;

/**
 * 登录后的主界面：首页、班级、学习、我的 四个标签，各自是一个 ActivityGroup。
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "GrowUpActivityGroup", R.string.tab_home, GrowUpActivityGroup.class);
		addTab(tabHost, "ClassActivityGroup", R.string.tab_class, ClassActivityGroup.class);
		addTab(tabHost, "StudyActivityGroup", R.string.tab_study, StudyActivityGroup.class);
		addTab(tabHost, "PersonalActivityGroup", R.string.tab_personal, PersonalActivityGroup.class);
	}

	/**
	 * The tab content is an Intent for the group class, so the TabHost starts and embeds that
	 * activity itself. The tag is the value that setCurrentTabByTag matches.
	 */
	private void addTab(TabHost tabHost, String tag, int label, Class<?> group) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(new Intent(this, group)));
	}
}
