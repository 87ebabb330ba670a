/*
 * Holds the app's server addresses and a set of static helpers for JSON, phone numbers, images,
 * network state, login-expiry handling and sharing. Most address constants are relative paths
 * carrying the SERVER_VERSION prefix; the host constants and the two upload addresses are read
 * from system properties when the class loads. The image path runs compressImageFromFile →
 * getBitmapFromPath (sampled decode) → EXIF rotation and scaling → compressImageToFile, which
 * writes the JPEG and recycles the bitmap it was given. dueWithResponse reads a response's "error"
 * code, clears saved credentials and restarts NormalActivityGroup on 501 or 503, and reports
 * success only for code 0.
 */
package com.belbelor.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.tordara.yeylsb.R;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.NormalActivityGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class API {
    //服务器地址
    public static final String ROOT_URL = System.getProperty("api.root", "https://app.host.example");
    //版本号
    public static final String SERVER_VERSION = "/v1.2";
    //分享给家长图标的地址
    public static final String SHARE_PARENT_ICON_URL = ROOT_URL + "/images/logo.png";
    //分享给老师图标的地址
    public static final String SHARE_TEACHER_ICON_URL = ROOT_URL + "/images/logo2.png";
    //临时目录
    public static String TEMP_PATH = "/mnt/sdcard/appdata/Temp/";
    //分享的图标地址
    public static String SHARE_ICON_PATH = TEMP_PATH + "/ShareIcon.jpg";

    /**
     * Each path from here on is relative and starts with the version prefix, so this one reads
     * "/v1.2/client/init". ARGEEMENT has no prefix, and UPLOAD_IMAGE and UPLOAD_VOICE carry their
     * own host from the "api.upload" property. ROOT_URL, the share icon URLs and SHARE_ICON_PATH
     * are fixed once the class loads, so later changes to the properties or to TEMP_PATH do not
     * reach them.
     */
    public static final String APP_INIT = SERVER_VERSION + "/client/init";
    //用户协议
    public static final String ARGEEMENT = "/html/agreement.html";
    //老师信息认证
    public static final String AUTH_TEACHERS_INFORMATION = SERVER_VERSION + "/clasx/authTeachers";
    //绑定关系链
    public static final String BIND_RELATION = SERVER_VERSION + "/relation/bind";
    //修改孩子信息
    public static final String CHANGE_CHILD = SERVER_VERSION + "/student/changeStudent";
    //修改班级信息
    public static final String CHANGE_CLASS = SERVER_VERSION + "/clasx/changeClass";
    //修改相册
    public static final String CHANGE_PHOTOS = SERVER_VERSION + "/album/modify";
    //修改小孩头像
    public static final String CHANGE_STUDENT_AVATAR = SERVER_VERSION + "/student/changeAvatar";
    //撤回信息
    public static final String CHAT_REVOKE = SERVER_VERSION + "/chat/revoke";
    //发送信息
    public static final String CHAT_SEND = SERVER_VERSION + "/chat/send";
    //获取小孩信息
    public static final String CHILD_INFORMATION = SERVER_VERSION + "/student/get";
    //获取小孩班级信息
    public static final String CHILD_SCHOOL_CLASS_INFORMATION = SERVER_VERSION + "/clasx/getClass";
    //获取班级信息
    public static final String CLASS_INFORMATION = SERVER_VERSION + "/clasx/get";
    //老师列表
    public static final String CLASS_TEACHER_LIST = SERVER_VERSION + "/user/listTeachers";
    //课程表列表
    public static final String COURSE_LIST = SERVER_VERSION + "/clasx/listCourses";
    //创建班级
    public static final String CREATE_CLASS_FOR_KINDERGARTEN = SERVER_VERSION + "/clasx/create";
    //创建相册
    public static final String CREATE_PHOTOS = SERVER_VERSION + "/album/publish";
    //创建学校
    public static final String CREATE_SCHOOL = SERVER_VERSION + "/school/create";
    //添加小孩
    public static final String CREATE_STUDENT = SERVER_VERSION + "/student/create";
    //创建老师
    public static final String CREATE_TEACHER = SERVER_VERSION + "/user/recruit";
    //删除成长记录
    public static final String DELETE_CHILD_GROWTH_RECORD = SERVER_VERSION + "/note/remove";
    //删除公告
    public static final String DELETE_NOTICE = SERVER_VERSION + "/bulletin/remove";
    //删除相册
    public static final String DELETE_PHOTOS = SERVER_VERSION + "/album/remove";
    //老师离职或者园长免职
    public static final String DISMISS_TEACHER_OR_LEADER = SERVER_VERSION + "/user/dismiss";
    //退出班级
    public static final String EXIT_CLASS = SERVER_VERSION + "/student/exitClass";
    //家长申请代孩子加入班级
    public static final String FAMILY_APPLY_CLASS_INSTEAD_CHILD = SERVER_VERSION + "/gate/create";
    //查找用户信息
    public static final String FIND_USER_INFORMATION = SERVER_VERSION + "/user/find";
    //获取班级申请
    public static final String GET_CLASS_APPLY = SERVER_VERSION + "/gate/listClassGates";
    //拉取区域列表
    public static final String GET_DISTRICT_LIST = SERVER_VERSION + "/client/listDistricts";
    //获取家庭成员
    public static final String GET_FAMILY = SERVER_VERSION + "/user/getFamily";
    //获取邀请码
    public static final String GET_INVITED_CODE = SERVER_VERSION + "/student/code";
    //获取幼儿园食谱列表
    public static final String GET_KINDERGARTEN_COOKBOOK_LIST = SERVER_VERSION + "/school/listCookbooks";
    //拉取幼儿园信息
    public static final String GET_KINDERGARTEN_INFORMATION = SERVER_VERSION + "/school/get";
    //获取公告的年级列表
    public static final String GET_NOTICE_GRADE_LIST = SERVER_VERSION + "/clasx/listGrades";
    //获取相册列表
    public static final String GET_PHOTO_LIST = SERVER_VERSION + "/album/listAlbums";
    //获取关系链
    public static final String GET_RELATION = SERVER_VERSION + "/relation/get";
    //成长记录评论列表
    public static final String GROWTH_LIST_COMMENT = SERVER_VERSION + "/note/listComments";
    //评论成长记录
    public static final String GROWTH_RECORD_COMMENT = SERVER_VERSION + "/note/comment";
    //赞成长记录
    public static final String GROWTH_RECORD_FAVOUR = SERVER_VERSION + "/note/favour";
    //获取成长记录信息
    public static final String GROWTH_RECORD_INFORMATION = SERVER_VERSION + "/note/get";
    //成长记录页初始化
    public static final String GROWTH_RECOR_DMAIN_INIT = SERVER_VERSION + "/note/index";
    //获取成长记录列表
    public static final String GROW_UP_LIST = SERVER_VERSION + "/note/listNotes";
    //监护小孩列表
    public static final String GURADIANSHIP_STUDENT_LIST = SERVER_VERSION + "/student/listStudents";
    //导入成长记录
    public static final String IMPORT_A_CHILD_GROWTH_RECORD = SERVER_VERSION + "/note/import";
    //获取幼儿园管理者列表
    public static final String KINDERGARTEN_TEACHER_DIRECTOR = SERVER_VERSION + "/user/listManagers";
    //获取班级列表
    public static final String LIST_CLASS = SERVER_VERSION + "/clasx/listClasses";
    //获取提示
    public static final String LIST_HINT = SERVER_VERSION + "/user/listHints";
    //获取消息列表
    public static final String LIST_MESSAGE = SERVER_VERSION + "/chat/listMessages";
    //获取课程
    public static final String LIST_SYLLABUSES = SERVER_VERSION + "/clasx/listSyllabuses";
    //获取关系链表头列表
    public static final String LIST_TITLES_RELATION = SERVER_VERSION + "/relation/listTitles";
    //拉取关系链成员
    public static final String LIST_USERS_RELATION = SERVER_VERSION + "/relation/listUsers";
    //登录
    public static final String LOGIN_URL = SERVER_VERSION + "/token/get";
    //获取登录用户信息
    public static final String LOGIN_USER_INFORMATION = SERVER_VERSION + "/user/get";
    //登出
    public static final String LOGOUT_URL = SERVER_VERSION + "/token/destroy";
    //管理小孩
    public static final String MANAGER_CHILD = SERVER_VERSION + "/student/modify";
    //拉取食谱列表
    public static final String MEAL_LIST = SERVER_VERSION + "/school/listDishes";
    //获取班级成员列表
    public static final String MEMBER_LIST = SERVER_VERSION + "/student/listClassStudents";
    //管理小孩的操作模式：添加/修改/删除
    public static final String MODE_CHILD_ADD = "add";
    /**
     * The MODE_CHILD_* values are literal operation tokens, not paths; they pair with the
     * MANAGER_CHILD endpoint described above.
     */
    public static final String MODE_CHILD_CHANGE = "mod";
    /**
     * Delete token, the third of the add/mod/del set.
     */
    public static final String MODE_CHILD_DELETE = "del";
    //修改或者保存幼儿园食谱
    public static final String MODIFT_OR_SAVE_KINDERGARTEN_COOKBOOK_LIST = SERVER_VERSION + "/school/saveCookbooks";
    //修改成长记录
    public static final String MODIFY_A_CHILD_GROWTH_RECORD = SERVER_VERSION + "/note/modify";
    //修改用户信息
    public static final String MODIFY_INFORMATION = SERVER_VERSION + "/user/modify";
    //修改幼儿园信息
    public static final String MODIFY_KINDERGARTEN = SERVER_VERSION + "/school/modify";
    //修改班级信息
    public static final String MODIFY_KINDERGARTEN_CLASS_INFORMATION = SERVER_VERSION + "/clasx/modify";
    //修改公告
    public static final String MODIFY_NOTICE = SERVER_VERSION + "/bulletin/modify";
    //修改消息推送开关
    public static final String MODIFY_NOTICE_SET = SERVER_VERSION + "/user/setNotify";
    //修改关系链
    public static final String MODIFY_RALATION = SERVER_VERSION + "/relation/modify";
    //获取公告信息
    public static final String NOTICE_INFO = SERVER_VERSION + "/bulletin/get";
    //获取公告列表
    public static final String NOTICE_LIST = SERVER_VERSION + "/bulletin/listBulletins";
    //通过班级申请
    public static final String PASS_APPLY = SERVER_VERSION + "/gate/pass";
    //相册详情
    public static final String PHOTOS_DETAILS = SERVER_VERSION + "/album/get";
    //评论相册
    public static final String PHOTO_COMMENT = SERVER_VERSION + "/album/comment";
    //赞相册
    public static final String PHOTO_LIKE = SERVER_VERSION + "/album/favour";
    //相册评论列表
    public static final String PHOTO_LIST_COMMENTS = SERVER_VERSION + "/album/listComments";
    //发表成长记录
    public static final String PUBLISH_GROWTH_RECORD = SERVER_VERSION + "/note/publish";
    //发表公告
    public static final String PUBLISH_NOTICE = SERVER_VERSION + "/bulletin/publish";
    //注册
    public static final String REGISTER_URL = SERVER_VERSION + "/user/signin";
    //拒绝申请班级
    public static final String REJECT_APPLY = SERVER_VERSION + "/gate/reject";
    //重置密码
    public static final String RESET_PASSWORD = SERVER_VERSION + "/user/resetPasswd";
    //撤回申请
    public static final String REVOKE_INTO_CLASS_APPLY = SERVER_VERSION + "/gate/revoke";
    //保存轮播图
    public static final String SAVE_BANNERS = SERVER_VERSION + "/student/saveBanners";
    //保存课程
    public static final String SAVE_SYLLABUSES = SERVER_VERSION + "/clasx/saveSyllabuses";
    //拉取园所列表
    public static final String SEARCH_KINDERGARTEN_LIST = SERVER_VERSION + "/school/listSchools";
    //发送邀请
    public static final String SEND_INVITED = SERVER_VERSION + "/user/invite";
    //发送验证码
    public static final String SEND_SMS_CODE = SERVER_VERSION + "/token/sendSMSCode";
    //设置班级操作标志
    public static final String SET_CLASS_ACTION_FLAG = SERVER_VERSION + "/clasx/setActionFlag";
    //设置学校操作标志
    public static final String SET_SCHOOL_ACTION_FLAG = SERVER_VERSION + "/school/setActionFlag";
    //上传分享消息
    public static final String SHARE_MESSAGE = SERVER_VERSION + "/client/share";
    //停用班级
    public static final String STOP_CLASS = SERVER_VERSION + "/clasx/stop";
    //查询小孩正在申请入班的班级
    public static final String TRY_GET_CHILD_INTO_CLASS_APPLY = SERVER_VERSION + "/gate/getByStudent";
    //上传图片地址
    public static final String UPLOAD_IMAGE = System.getProperty("api.upload", "https://res.host.example") + SERVER_VERSION + "/image/upload";
    //上传录音地址
    public static final String UPLOAD_VOICE = System.getProperty("api.upload", "https://res.host.example") + SERVER_VERSION + "/voice/upload";
    //解除关系链
    public static final String UN_BIND_RELATION = SERVER_VERSION + "/relation/unbind";
    //验证码校验
    public static final String VERIFY_CODE = SERVER_VERSION + "/student/verifyCode";
    //老师角色
    public static final String ROLE_TEACHER = "4";
    //园长角色
    public static final String ROLE_DIRECTOR = "3";

    /**
     * 字符串转JSONObject
     */
    public static JSONObject stringToJSONObject(String src) {
        // Any exception from the parse, including malformed or null input, is swallowed, so null
        // is the only failure signal and callers must check for it.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 字符串转JSONArray
     */
    public static JSONArray stringToJSONArray(String src) {
        // Same contract as stringToJSONObject: a valid array text gives a JSONArray, anything else
        // gives null after the stack trace is printed.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Copies only the top-level keys into a HashMap; nested objects and arrays stay as JSONObject
     * or JSONArray values, and a JSON null arrives as the JSONObject.NULL marker rather than a
     * Java null.
     */
    public static Map<String, Object> getMapForJson(String jsonStr) {
        Map<String, Object> map = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            Iterator<String> keyIter = jsonObject.keys();
            map = new HashMap<String, Object>();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                Object value = jsonObject.get(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Resetting to null means a failure never hands back a partly filled map; callers see
            // either every key or null.
            map = null;
        }

        return map;
    }

    /**
     * 在JSONArray中删除某一项
     */
    public static JSONArray removeFromJsonArray(JSONArray jsonArray, int n) {
        // Builds a new array instead of editing the input, so the original keeps all its items.
        // For a three-item array and n = 1 the result holds items 0 and 2; an n outside
        // 0..length-1 yields a full copy, and a null input yields null.
        JSONArray array = null;
        if (jsonArray != null) {
            array = new JSONArray();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i != n) {
                        array.put(jsonArray.get(i));
                    }
                }
            } catch (JSONException e) {

            }
        }
        return array;
    }

    /**
     * 判断电话号码是否正确（只判断了11位数字）
     */
    public static boolean checkPhoneNumber(String phoneNumber) {
        // Accepts exactly 11 ASCII digits: "12345678901" passes, a 10-digit string or one
        // containing a space or '+' fails. A null argument throws at length().
        boolean rtn = false;

        if (phoneNumber.length() == 11) {
            rtn = true;
            for (int i = 0; i < phoneNumber.length(); i++) {
                char ch = phoneNumber.charAt(i);
                // The empty branch lets a digit continue the loop; the first non-digit sets false
                // and stops.
                if (ch <= '9' && ch >= '0') {

                } else {
                    rtn = false;
                    break;
                }
            }
        }
        return rtn;
    }

    /**
     * 格式化电话号码（过滤数字之外的字符）
     */
    public static String formatPhoneNumber(String phoneNumber) {
        // Keeps the ASCII digits in their original order and drops everything else, so "123-4567
        // 890" becomes "1234567890" and a string without digits becomes "".
        String newPhoneNumber = "";

        for (int i = 0; i < phoneNumber.length(); i++) {
            char ch = phoneNumber.charAt(i);
            if (ch <= '9' && ch >= '0') {
                newPhoneNumber = String.format("%s%c", newPhoneNumber, ch);
            }
        }
        return newPhoneNumber;
    }

    //如果文件存在则删除，否则创建其父目录
    public static void initFileAndDir(File file) {
        // Clearing an existing file makes the next write start fresh; otherwise the parent
        // directories are created so a following FileOutputStream can open the path. The file
        // itself is never created here.
        if (file.exists()) {
            file.delete();
        } else {
            File vDirPath = file.getParentFile();
            vDirPath.mkdirs();
        }
    }

    //通过路径获取图片
    public static Bitmap getBitmapFromPath(String filePath, int samplingRate) {
        // Returns null if the file can't be opened or decoded. A samplingRate of 1 or less decodes
        // at full size; larger values shrink each side, and the decoder rounds the rate down to a
        // power of two, so 3 behaves like 2.
        Bitmap bitmap = null;
        try {
            // 读取此图片
            FileInputStream is = new FileInputStream(filePath);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A 100 KB scratch buffer for the decoder; RGB_565 on the next line stores two bytes
            // per pixel and drops alpha, which halves memory against ARGB_8888.
            opt.inTempStorage = new byte[100 * 1024];
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inSampleSize = (samplingRate > 1) ? samplingRate : 1;
            opt.inInputShareable = true;
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opt);
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //把bitmap压缩保存到文件中
    public static File compressImageToFile(Bitmap bitmap, File targetFile) {
        // Starts at JPEG quality 100 and lowers it in steps of 10 until the encoded size is 490 KB
        // or less, then writes those bytes to targetFile. If the size is still too large at
        // quality 0, the next step asks for -10, compress throws, and the method returns null.
        int options = 100;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);

            // Integer division truncates, so anything up to 490 * 1024 + 1023 bytes stops the
            // loop; 502,000 bytes gives 490 and is accepted.
            while (baos.toByteArray().length / 1024 > 490) {
                baos.reset();
                options -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }

            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();

            //释放bitmap
            if (!bitmap.isRecycled()) {
                // The bitmap passed in is recycled after a successful write, so the caller must
                // not draw or reuse it afterwards; on the failure path it is left unrecycled.
                bitmap.recycle();
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the caller that encoding or writing failed; a partly written file may
            // still sit at the target path.
            targetFile = null;
        }
        return targetFile;
    }

    //generate the image with given path
    public static File compressImageFromFile(String filePath, File targetFile) {
        // Turns an image file into a JPEG no longer than 540 pixels on either side, upright
        // according to its EXIF orientation and under about 490 KB. It returns targetFile on
        // success and null on any failure, including a file that can't be decoded.
        try {
            // 图片允许的最大边长   单位：像素
            float maxSize = 540.0f;

            BitmapFactory.Options newOpts = new BitmapFactory.Options();

            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so a
            // very large photo can be measured cheaply before the real decode.
            newOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, newOpts);
            int imageWidth = newOpts.outWidth;
            int imageHeight = newOpts.outHeight;

            //首先按比例取bitmap的样
            int samplingRate = 1;
            // Worked example: 4000x3000 gives 4000 / 540 = 7.4, truncated to 7, which the decoder
            // rounds down to 4, so the decoded bitmap is 1000x750. An image already within 540
            // keeps rate 1.
            if (imageWidth > 0 && imageHeight > 0 && (imageWidth > maxSize || imageHeight > maxSize)) {
                if (imageWidth > imageHeight) {
                    samplingRate = (int) (imageWidth / maxSize);
                } else {
                    samplingRate = (int) (imageHeight / maxSize);
                }
            }
            // If decoding fails the bitmap is null, getWidth below throws, and the outer catch
            // returns null.
            Bitmap bitmap = getBitmapFromPath(filePath, samplingRate);

            //调整旋转角度
            int digree = 0;
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                exif = null;
            }
            // Only the three pure rotations are handled; a missing EXIF block, an undefined tag or
            // a flipped orientation all leave the angle at 0.
            if (exif != null) {
                // 读取图片中相机方向信息
                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        digree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        digree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        digree = 270;
                        break;
                    default:
                        digree = 0;
                        break;
                }
            }

            //按比例缩放bitmap
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            float scale = 1;
            if (imageWidth > 0 && imageHeight > 0 && (imageWidth > maxSize || imageHeight > maxSize)) {
                if (imageWidth > imageHeight) {
                    scale = maxSize / imageWidth;
                } else {
                    scale = maxSize / imageHeight;
                }
            }

            // A new bitmap is made only when it must shrink or turn. Rotation comes after scaling,
            // so the 540x405 result of the example, rotated by 90, ends as 405x540.
            if ((scale > 0 && scale < 1) || digree != 0) {
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                m.postRotate(digree);
                try {
                    // If createBitmap throws, the scaled-down but unrotated decode is kept and
                    // still compressed.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, m, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return compressImageToFile(bitmap, targetFile);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 图片遮罩
     */
    public static Bitmap maskImage(Bitmap image, Bitmap mask) {
        // The output takes the mask's size and the image is stretched to fill it. DST_OUT erases
        // output pixels wherever the mask is opaque and keeps them where it is transparent, so the
        // mask's clear area becomes the visible shape. A null image yields a blank transparent
        // bitmap of the mask's size.
        Canvas mCanvas;
        Paint paint;

        //创建一个新的bitmap，和遮罩的宽高一致
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
        if (image != null) {
            mCanvas = new Canvas(bitmap);

            //抗锯齿
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            //setXfermode设置图形重叠时的处理方式
            //PorterDuff.Mode.DST_OUT 去掉与遮罩重叠的部分
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
            Rect dest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The image has to be drawn first so it becomes the destination that the masked second
            // draw removes pixels from.
            mCanvas.drawBitmap(image, src, dest, null);
            mCanvas.drawBitmap(mask, 0, 0, paint);
            paint.setXfermode(null);
        }
        return bitmap;
    }

    /**
     * 用头像遮罩处理头像
     */
    public static Bitmap ImageToRoundCorner(Context context, Bitmap image) {
        // The context argument is not used; the mask comes from the login manager, so the result
        // depends on what that manager holds at call time.
        Bitmap mask = MyApplication.mLoginManager.getAvatarMaskImage();
        return maskImage(image, mask);
    }

    //按分隔符把字符串转换成JSONArray
    public static JSONArray stringToJsonArray(String string, String split) {
        // Returns null when either argument is null or empty. The separator is a regular
        // expression, so "." or "|" act as patterns, not literal characters. Empty pieces are
        // dropped: "a,,b" split on "," gives ["a","b"].
        JSONArray array = null;
        if (string != null && string.length() > 0
                && split != null && split.length() > 0) {
            array = new JSONArray();
            String[] arr = string.split(split);

            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null && arr[i].length() > 0) {
                    array.put(arr[i]);
                }
            }
        }
        return array;
    }

    //join的实现
    public static String join(List<String> list, String conjunction) {
        // The separator goes only between items; an empty list gives "", and a null item is
        // appended as the text "null".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first)
                first = false;
            else
                sb.append(conjunction);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * 检测是否有emoji表情
     */
    public static boolean containsEmoji(String source) {
        // Returns true at the first character outside the allowed set. A char holds at most
        // 0xFFFF, so characters above that arrive as surrogate halves in 0xD800–0xDFFF, which the
        // set excludes, and therefore count; control characters such as 0x1 count as well.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    //判断字符是否属于非emoji的字符范围
    private static boolean isEmojiCharacter(char codePoint) {
        // Despite the name, this returns true for characters inside the allowed ranges;
        // containsEmoji negates it to find the rest.
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
                && (codePoint <= 0x10FFFF));
    }

    //判断是否联网
    public static boolean isNetworkAvailable(Context context) {
        // True only when some network is CONNECTED and is Wi-Fi or mobile; other connected types,
        // a null manager or a null list all give false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {

        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (info[i].getType() == ConnectivityManager.TYPE_WIFI || info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //由返回结果分发下一步操作
    public static boolean dueWithResponse(Context context, JSONObject object) {
        boolean success = false;

        if (object != null) {
            try {
                // A missing or non-integer "error" throws here and is ignored, so the redirect is
                // skipped and the check below returns false.
                switch (object.getInt("error")) {
                    case 501://没有登陆或者是登陆已经失效
                    case 503:
                        //清除保存的密码
                        SharedPreferences.Editor editor = MyApplication.mSharedPreferences.edit();
                        editor.putBoolean("remember", false);
                        editor.putString("password", "");
                        editor.commit();

                        //清除登录信息后，启动activityGroup
                        Intent it = new Intent(context, NormalActivityGroup.class);

                        // The server's message is preferred; the login_error string is the
                        // fallback when the response has none.
                        it.putExtra("message", object.has("message") ? object.getString("message") : context.getString(R.string.login_error));
                        // The two flags are separate bits, so + equals |. NEW_TASK is required
                        // when the context is not an Activity, and CLEAR_TASK drops the old back
                        // stack so Back can't return to a logged-in screen.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(it);
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {

            }

        }
        try {
            // Success means "error" is exactly 0; a 501 or 503 reply returns false even though the
            // redirect above has already started.
            if (object != null && object.has("error")
                    && object.getInt("error") == 0) {
                success = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    //分享
    public static void showShare(Context context, String title, String titleUrl, String text) {
        // Fills a OnekeyShare with the title, text and link, then opens it; titleUrl is used as
        // title link, content link and site link alike.
        OnekeyShare oks = new OnekeyShare();

        oks.disableSSOWhenAuthorize();

        //分享标题
        oks.setTitle(title);
        //分享标题地址
        oks.setTitleUrl(titleUrl);
        //分享内容
        oks.setText(text);
        //分享内容连接
        oks.setUrl(titleUrl);

        //公用头像地址：家长(角色16)/老师
        if (MyApplication.ROLE == 16) {
            // Role 16 gets the parent icon; every other role value falls through to the teacher
            // icon.
            oks.setImageUrl(SHARE_PARENT_ICON_URL);
        } else {
            oks.setImageUrl(SHARE_TEACHER_ICON_URL);
        }
        //标签
        oks.setSite(context.getString(R.string.tordara_url));
        //标签网址
        oks.setSiteUrl(titleUrl);

        // Every setter above must run before show, which hands the prepared share to the share UI.
        oks.show(context);
    }
}
