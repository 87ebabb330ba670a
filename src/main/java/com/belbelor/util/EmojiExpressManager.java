package com.belbelor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.tordara.yeylsb.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an asset plist at construction, storing each key element and each string element in two
 * parallel arrays, so the nth key pairs with the nth image file name. It maps image names to
 * drawable ids by reflection on R.drawable, and turns message text into styled HTML where each key
 * becomes an inline image.
 */
public class EmojiExpressManager {
	private Context mContext = null;
	private JSONArray keyArray = new JSONArray();
	private JSONArray imageArray = new JSONArray();
	
	public EmojiExpressManager(Context context) {
		mContext = context;
		initData();
	}

	public void initData() {
		try {
			// Every key and string element is collected in document order, whatever its nesting.
			// An I/O or parse error leaves whatever was read so far.
			InputStream ipss = mContext.getResources().getAssets().open("expression.plist");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(ipss, "UTF-8");
			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = "";				
				switch(eventType) {
				case XmlPullParser.START_TAG:
					tagName = xpp.getName();
					if(tagName.equalsIgnoreCase("key")) {
						keyArray.put(xpp.nextText());
					} else if(tagName.equalsIgnoreCase("string")) {
						imageArray.put(xpp.nextText());
					}
					break;
				case XmlPullParser.END_TAG:					
					break;
				}
				eventType = xpp.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	//获取表情总个数
	public int getEmojiCount() {
		
		// Reports 0 when the arrays differ in length, so callers do not walk pairs that are out of
		// step.
		return keyArray.length() == imageArray.length() ? keyArray.length() : 0;
	}
	
	//根据索引获取key
	public String getKeyByIndex(int index) {
		try {
			return (index >= 0 && index <= keyArray.length()) ? keyArray.getString(index) : "";
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	//根据索引获取imageId
	public int getImageIdByIndex(int index) {
		try {
			String fileName = ((index >= 0 && index <= imageArray.length()) ? imageArray.getString(index) : "");
			if(fileName.length() > 0) {				
				// "smile.png" looks up the field "smile". A missing field throws and falls through
				// to the catch, which returns 0.
				Field field = R.drawable.class.getField(fileName.replace(".png", ""));
				return field.getInt(field.getName());	
			} else {				
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	//根据key获取imageId
	public int getImageIdByKey(String key) {
		for(int i = 0; i < keyArray.length(); i++) {
			if(getKeyByIndex(i).equalsIgnoreCase(key)) {
				return getImageIdByIndex(i);				
			}
		}
		return 0;
	}
	
	//将带有key的字符串转换成表情文本
	public CharSequence formatEmojiText(String msg) {
		
		CharSequence reCharSequence = "";
		if(msg != null && msg.length() != 0) {
			for(int i = 0; i < keyArray.length(); i++) {
				String keyStr = getKeyByIndex(i);
				// The key at index 3 becomes <img src="3"/>, which the ImageGetter below turns
				// back into that index.
				String valueStr = String.format("<img src=\"%d\"/>",i);
				msg = msg.replace(keyStr, valueStr);
			}
			Html.ImageGetter imageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int index;
					try {
						index = Integer.parseInt(source);
					} catch (NumberFormatException e) {
						return null;
					}
					// Returns no drawable for a source that is not a number, is out of range, or
					// has no resource.
					if(index < 0 || index >= imageArray.length()) {
						return null;
					}
					int imageId = getImageIdByIndex(index);
					if(imageId == 0) {
						return null;
					}
					
					Drawable drawable = mContext.getResources().getDrawable(imageId);
					
					// Bounds are set to half the intrinsic size, so each emoji draws at half
					// scale.
					drawable.setBounds(0,0,drawable.getIntrinsicWidth()/2,drawable.getIntrinsicHeight()/2);
					return drawable;
				}
			};
			// Any other HTML in msg is interpreted too. A null or empty msg returns "".
			reCharSequence = Html.fromHtml(msg, imageGetter, null);
		}
		return reCharSequence;
	}
}
