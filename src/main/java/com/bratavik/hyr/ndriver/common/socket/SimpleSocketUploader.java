/*
 * Sends one location fix to the shared socket endpoint as a delimited text record and keeps a
 * local file of records that could not be sent. run builds the record from the fix and the stored
 * phone number. It skips the upload when position and type match the last successful upload kept
 * in LocationPersistents, and updates those values only after a successful write. On any failure
 * the record is appended to latlng.txt in the app files directory. clearHistory reads a given
 * file, sends its bytes on a new thread and deletes it once the write succeeds.
 */
package com.bratavik.hyr.ndriver.common.socket;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.ndriver.common.location.LocationLogs;
import com.bratavik.hyr.ndriver.common.location.LocationPersistents;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *	利用socket上传定位数据
 *
 */
public class SimpleSocketUploader extends Thread {
	
	/** 地球半径 */
    private static double EARTH_RADIUS = 6378.137;
    
    private Context mContext;
    private BDLocation mLocation;
    
    /**
     * 
     * @param ctx	上下文环境
     * @param bdloc	百度定位数据
     */
    public SimpleSocketUploader(Context ctx, BDLocation bdloc) {
    	this.mContext = ctx;
    	this.mLocation = bdloc;
    }

	@Override
	public void run() {
		int loc_type = mLocation.getLocType();
		double longitude = mLocation.getLongitude();
		double latitude = mLocation.getLatitude();
		// 位置和定位类型都未变化时不上传
		if(LocationPersistents.sLastLng == longitude
				&& LocationPersistents.sLastLat == latitude
				&& LocationPersistents.sLastType == loc_type) {
			return;
		}
		
		StringBuffer sb = new StringBuffer(512);
		String phoneNO = UserUtil.getPhone(mContext);
		// Without a stored phone number nothing is sent and nothing is saved to the history file.
		if(TextUtils.isEmpty(phoneNO)) {
			return;
		}
		
		// Each field follows a | separator and the record runs from ~ to #; the braced part holds
		// comma-separated key:value pairs taken from the fix.
		sb.append("~2001&GPSDU&2|")
			.append(phoneNO).append("|")				// 手机号码
			// 定位时间
			.append(time(mLocation.getTime())).append("|") 	
			.append(longitude).append("|")				// 经度
			.append(latitude).append("|")				// 纬度 
			.append(String.format("%.1f", mLocation.getSpeed())).append("|")		// 速度
			.append("0").append("|")
			// 百度定位类型 161：网络 61：GPS
			.append("{")
			.append("map:").append("baidu").append(",") // 百度接口
			.append("loc_type:").append(loc_type).append(",")
			.append("addr_str:").append(mLocation.getAddrStr()).append(",") // 地址描述 
			.append("radius:").append(String.format("%.2f",mLocation.getRadius())).append(",")
			.append("baiduCode:").append(mLocation.getCityCode())
			.append("}")
			.append("#");			// 结束
		
		
		
		Socket socket = null;
		
		try {
	        socket = new Socket();
	        InetAddress ip2 = InetAddress.getByName(SocketConstants.IP);
	        LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  正在连接GSP服务器...", mContext);
			// The connect waits up to 30 seconds; the log lines around it go to a file whose name
			// carries the current date.
			socket.connect(new InetSocketAddress(ip2, SocketConstants.PORT), 30*1000);
			LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  正在上传位置数据...", mContext);
			OutputStream os = socket.getOutputStream();
			
			// 向流中写入数据
			os.write(sb.toString().getBytes());
			os.flush();
			LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  上传成功！", mContext);
			
			// The type label and the last-sent values are stored only after the write succeeded,
			// so a failed upload does not suppress the next identical fix.
			int errcode = mLocation.getLocType();
			if (errcode == BDLocation.TypeNetWorkLocation) {
				LocationPersistents.sLocType = "网络定位";
			} else if(errcode == BDLocation.TypeGpsLocation) {
				LocationPersistents.sLocType = "GPS定位";
			} else if(errcode == 66 || errcode == 68) {
				LocationPersistents.sLocType = "离线定位";
			} else {
				LocationPersistents.sLocType = "定位失败";
			}
			
			LocationPersistents.sLastLng = mLocation.getLongitude(); 
			LocationPersistents.sLastLat = mLocation.getLatitude();
			LocationPersistents.sLastType = errcode;
			// The radius is stored formatted to two decimals, as it appears in the record.
			LocationPersistents.sCurrRadius = String.format("%.2f",mLocation.getRadius());
			LocationPersistents.sAddress = mLocation.getAddrStr();
			
		} catch (Exception e) {
			// Reached on a failed lookup, connect or write; the status fields in
			// LocationPersistents keep their earlier values.
			e.printStackTrace();
			LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  连接中断，保存位置数据到本地文件！", mContext);
			// 上传socket失败，保存到本地文件
			recordHistory(mContext.getFilesDir()+"/latlng.txt", sb.toString());
		} finally {
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
					LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  客户端连接已关闭！", mContext);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			interrupt();
		}
			
	}
	
	/** 转化成弧度 */
	private double rad(double d) {
		return d * Math.PI / 180.0;
	}
	
	/** 计算两点间的距离 */
	private double getDistance(double startLat, double startLng, double endLat, double endLng) {
		// Haversine formula: s is the central angle, times the radius in kilometres, then times
		// 1000 and rounded, giving whole metres; two points one degree of latitude apart give
		// 0.0174533 × 6378.137 = 111.3195 km, returned as 111319.
		double radLat1 = rad(startLat);
        double radLat2 = rad(endLat);
        double a = radLat1 - radLat2;
        double b = rad(startLng) - rad(endLng);
        
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2)
        		+ Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 1000);
        return s;
	}
	
	/** 时间部分解析 */
	private String time(String locTime){
		String time = null;
		if(locTime == null) {
			return time;
		} else {
			time = locTime;
		}
		
		// "yyyy-MM-dd HH:mm:ss --> yyyyMMddHHmmss
		if(time.contains(" "))
			time = time.replace(" ", "");
		if(time.contains(":"))
			time = time.replace(":", "").trim();
		if(time.contains("-"))
			time = time.replace("-", "").trim();
		return time;
	}
	
	/**
	 * description：记录发送失败的位置历史数据 <br> 
	 * @param filename	文件路径
	 * @param content	位置数据
	 */
	private synchronized void recordHistory(String filename, String content) {
		// Opens the file in append mode with UTF-8 and adds no separator, so failed records sit
		// back to back in the file, each already ending in #.
		File file = new File(filename);
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
            OutputStream outstream = new FileOutputStream(file,true);
            OutputStreamWriter out = new OutputStreamWriter(outstream,"UTF-8");
            out.write(content);
            out.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * description：上传所有的位置历史记录，成功后删除。 <br> 
	 */
	public static synchronized void clearHistory(final Context context, String filename){
		LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  正在读取历史位置数据...", context);
		File file = new File(filename);
		Long filelength = 0L;
		byte[] filecontent = null;
		if(file.exists()) {
			filelength = file.length();
			filecontent = new byte[filelength.intValue()];
			try {
				FileInputStream in = new FileInputStream(file);
				in.read(filecontent);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return; // nothing read: the file stays for the next upload
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  已读取，正在上传...", context);
			// 上传缓存的位置数据
			final byte[] locHistory = filecontent.clone();
	        new Thread() {
				public void run(){
					Socket socket = null;
					try {
				        socket = new Socket();
				        InetAddress ip2 = InetAddress.getByName(SocketConstants.IP);
						socket.connect(new InetSocketAddress(ip2, SocketConstants.PORT), 30*1000);
						// The saved records go out exactly as stored, in one write, as one
						// concatenated stream.
						OutputStream os = socket.getOutputStream();
						
						// 向流中写入数据
						os.write(locHistory);
						os.flush();
						LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  已上传，正在删除位置数据...", context);
						new File(filename).delete();
						LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  已删除，结束！", context);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (socket != null && !socket.isClosed()) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						interrupt();
					}
					
				};
			}.start();
				
		}else{
			LocationLogs.writeSDText("Exec-"+TimeUtils.getDate()+".txt", TimeUtils.getTime()+"  位置数据文件不存在！", context);
		}
		
	}
	
}
