/*
 * Loads a license from an encoded XML file into static state and enforces it on each check.
 * license() lazily builds the singleton under a lock on AUTH_MAP and re-reads the file when its
 * modification time changes. It then compares the stored license text with the CPU instruction-set
 * property plus the machine MAC text or, with no license text, rejects once the expiry date is
 * reached; enableAuthorization "0" skips both. getLicenseFromLic reads and decodes the file,
 * readLic parses it into the fields and the class-to-method map, and the MAC helpers parse
 * ipconfig or ifconfig output.
 */
package com.garsalix.authorization;

import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 授权实现类
 *
 */
public class KGLicense {

	/**
	 * Assigned only after readLic succeeds, so a failed first load leaves it null and the next
	 * call tries again.
	 */
	private static KGLicense license = null;
	/**
	 * Alphabet handed to KGBase64 when decoding the license file.
	 */
	private static final String BASE64TABLE = "=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/";
	private static final String LIC = "/iSignature_Cloud_API.lic";
	/**
	 * Maps a class name to its comma-terminated method list, e.g. "open,close,"; it also serves as
	 * the lock for creating the singleton.
	 */
	private static final Map<String, String> AUTH_MAP = new HashMap<String, String>();
	/**
	 * Only the exact value "0" turns checking off; null, when the item is absent, keeps it on.
	 */
	private static String enableAuthorization = null;
	private static String companyName;
	private static String lic = null;
	private static String issue_date = null;
	private static String filePath = null;
	/**
	 * -1 before any read, which makes isReplaced report a change; afterwards the file's
	 * modification time, or the read time when the license came from a stream.
	 */
	private static long lastModified = -1;
	private static String mac = null;

	/**
	 * 返回公司名称
	 * @return
	 */
	public static String getCompanyName(){
        license();
		return companyName;
	}
	
	/**
	 * 用户授权判断。
	 * @param clazzName 类名称。
	 * @param methodName 方法名称。
	 */
	public static void authorization(String clazzName, String methodName) {
		// The names are not used here; the check succeeds or fails only by whether license()
		// throws.
		license();
	}

	/**
	 * 用户授权判断。
	 * @param clazzName 类名称。
	 * @param methodName 方法名称。
	 * @return 若有此权限，则返回true。
	 */
	public static boolean authorizationNoEx(String clazzName, String methodName) {
		license();
		String val = AUTH_MAP.get(clazzName);
		if (val != null) {
			// Matching on name plus comma finds "open" in the list "open,close,".
			if (val.indexOf(methodName + ",") != -1) {
				return true;
			}
		}
		return false;
	}
	
	public static void license() {
		if (license == null) {
			synchronized (AUTH_MAP) {
				if (license == null) {
					KGLicense _license = new KGLicense();
					// readLic runs before license is assigned, so other threads see the singleton
					// only once the fields are filled.
					readLic(_license.getLicenseFromLic());
					license = _license;
				}
			}
		}
		
		// This reload runs outside the lock on every call whose file time changed.
		if (license.isReplaced()) {
			readLic(license.getLicenseFromLic());
		}
		
		if (!"0".equals(enableAuthorization)) {
			if (lic != null && lic.length() != 0) {
				// If this property is unset, string concatenation yields the text "null" followed
				// by the MAC.
				String cpuMessage = System.getProperty("sun.cpu.isalist");
				String mac = license.getMacfromOs();
				// 生成授权信息
				String licenseMsg = cpuMessage + mac;
				if (!lic.equals(licenseMsg)) {
					throw new IllegalStateException("iSignature_OFD_API中间件未授权，请联系该软件提供商。");
				}
			} else {
				Date date = KGDateUtils.parse2Date(issue_date, "yyyy-MM-dd");
				if (KGDateUtils.compareDate(new Date(), date) >= 0) {
					throw new IllegalStateException("您使用的授权已到期，请联系厂商更新授权！");
				}
			}
		}
	}

	/**
	 * 判断授权文件是否被修改
	 * @return
	 */
	private boolean isReplaced() {
		// No read has happened yet, so a load is needed.
		if (lastModified == -1) {
			return true;
		}

		if (filePath != null) {
			File file = new File(filePath);
			// A missing file counts as unchanged, so the license already loaded stays in effect.
			if (file.exists()) {
				long newLastModified = file.lastModified();
				if (newLastModified != lastModified) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Throws IllegalArgumentException for null content and IllegalStateException when the
	 * iSignature_OFD_API node is absent; the expiry, license and company items must exist, since
	 * getText is called directly on each lookup.
	 */
	private static void readLic(String content) {
		InputStream in = null;
		try {
			if (content != null) {
				Document document;
				SAXReader reader = new SAXReader();
				// 禁止解析外部实体
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (SAXException e) {
					// 解析器不支持该特性时沿用默认设置
				}
				document = reader.read(new StringReader(content));
				Node OFDnode = document.selectSingleNode("/almetix/iSignature_OFD_API");
				if (OFDnode == null) {
					throw new IllegalStateException("iSignature_OFD_API中间件未授权，请联系该软件提供商。");
				} else {
					// Settings come from the iSignature_PDF_API section, while the class and
					// method lists come from the iSignature_OFD_API section.
					Node node = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='enableAuthorization']");
					if(node != null){
						enableAuthorization = node.getText();
					}
					
					issue_date = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='expiredDateTime']").getText();
					lic = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='license']").getText();

					List<Element> clazzNames = document.selectNodes("/almetix/iSignature_OFD_API/className");
					for (int i = 0; i < clazzNames.size(); i++) {
						Element element = clazzNames.get(i);
						String clazzName = element.attributeValue("name");
						
						 List<Element> methodNames = element.selectNodes("methodName");
						 StringBuilder builder = new StringBuilder();
						 for(int k = 0; k < methodNames.size(); k++){
							 Element methodName = methodNames.get(k);
							 builder.append(methodName.getText()).append(",");
						 }
						 // Existing entries are appended, so a reload adds methods to the previous
						 // lists and never removes any.
						 String methods = AUTH_MAP.get(clazzName);
			    		   if (methods != null) {
			    			   builder.append(methods);
			    		   }
			    		   AUTH_MAP.put(clazzName, builder.toString());  
					}
					companyName = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='company']").getText();
					
					
					System.out.println("-------------------------------------------------------------------------------------\n");
                	StringBuilder stringBuilder = new StringBuilder();
                	stringBuilder.append("iSignature_OFD_API中间件授权单位名称：").append(companyName).append("\n\n");
                	// With enableAuthorization "0" and a non-empty license string, no mode line is
                	// printed.
                	if("0".equals(enableAuthorization)){
                		if (lic == null || lic.length() == 0) {
                			stringBuilder.append("授权模式：项目授权");
                		}
                	}else if (lic != null && lic.length() != 0) {
                		stringBuilder.append("授权模式：绑定机器码");
                	}else{
                		 stringBuilder.append("过期时间：").append(issue_date);
                      	 try{
                               in = KGLicense.class.getResourceAsStream("module.txt");
                				// available() serves as the size of the whole resource, and a
                				// single read fills the buffer.
                				byte[] buff = new byte[in.available()];
                    			in.read(buff);
                    			stringBuilder.append("\n\n").append(new String(buff, "UTF-8"));
                      	 }catch(IOException e){
                      		throw new RuntimeException(e);
                      	 }finally{
              				if (in != null) {
              					try {
              						in.close();
              					} catch (IOException e) {
              					}
              				}
              			}
                		
                	}
                	stringBuilder.append("\n");
                	System.out.println(stringBuilder.toString());
                	System.out.println("-------------------------------------------------------------------------------------");
				}
			} else {
				throw new IllegalArgumentException("授权文件iSignature_Cloud_API.lic不存在。");
			}
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses filePath if set, otherwise the decoded path of the classpath resource. An existing file
	 * is read and its modification time recorded; otherwise the resource stream is read and the
	 * current time recorded, which is also the fallback when a set path does not exist.
	 */
	private String getLicenseFromLic() {
		InputStream in = null;
		String license = null;
		File file = null;
		try {
			if (filePath != null) {
				file = new File(filePath);
			} else {
				URL url = KGLicense.class.getResource(LIC);
				if (url != null) {
					// Decoding turns escapes such as %20 back into spaces so File can locate the
					// path.
					filePath = URLDecoder.decode(url.getPath(), "UTF-8");
					file = new File(filePath);
				}
			}

			if (file != null && file.exists()) {
				lastModified = file.lastModified();
				in = new FileInputStream(file);
			} else {
				lastModified = System.currentTimeMillis();
				in = KGLicense.class.getResourceAsStream(LIC);
			}

			// Reached when neither an existing file nor the classpath resource is available.
			if (in == null) {
				throw new IllegalArgumentException("请按要求放置授权文件iSignature_Cloud_API.lic.");
			}
			
			in = new BufferedInputStream(in);
			// The whole content is read in one go, sized by available().
			byte[] buff = new byte[in.available()];
			in.read(buff);
			KGBase64 base64 = new KGBase64();
			base64.setBase64Table(BASE64TABLE);
			license = new String(base64.decode(new String(buff)), "UTF-8");

		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(in);
		}
		return license;
	}

	/**
	 * 设置授权文件路径，如果未设置则从该jar包中获取授权文件
	 * @param licenseFilePath 授权文件路径
	 */
	public static void setLicenseFilePath(String  licenseFilePath) {
		// Read by both getLicenseFromLic and isReplaced, so a path set after loading is compared
		// against the old file time.
		filePath = licenseFilePath;
	}
	
	private String getMacfromOs() {
		// The probe runs once, and its result is cached for every later comparison.
		if (mac == null) {
			String osName = System.getProperty("os.name");
			if (osName.indexOf("Windows") != -1) {
				mac = getMACfromWindows();
			} else {
				mac = getMACfromLinux();
			}
		}
		return mac;
	}

	private String getMACfromWindows() {
		StringBuilder mac = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			Process process = Runtime.getRuntime().exec("ipconfig -all");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			String endline = null;
			int index = 0;
			Matcher matcher;
			// Matches text after the first colon that is one whitespace followed by six
			// dash-separated pairs, such as " 00-1A-2B-3C-4D-5E"; its final 18 characters, the
			// space plus the address, are appended.
			Pattern pattern = Pattern.compile("([\\s]{1}[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}-[0-9a-zA-Z]{2}){1}$");
			while ((line = bufferedReader.readLine()) != null) {
				index = line.indexOf(":");
				if (index != -1) {
					endline = line.substring(index + 1);
					matcher = pattern.matcher(endline);
					if (matcher.matches()) {
						mac.append(line.substring(line.length() - 18));
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(bufferedReader);
		}
		return mac.toString();
	}

	private String getMACfromLinux() {
		StringBuilder mac = new StringBuilder();
		ifConfig("eth", mac);
		// Tries eth0 to eth9, then em0 to em9, and finally parses ifconfig -a, stopping at the
		// first step that yields any text.
		if (mac.length() == 0) {
			ifConfig("em", mac);
		}
		
		if (mac.length() == 0) {
			ifConfigAll(mac);
		}
		return mac.toString();
	}

	private void ifConfig(String arg, StringBuilder mac) {
		// Each interface from 0 to 9 contributes at most its first HWaddr line, cut to its last 18
		// characters.
		for (int i = 0; i < 10; i++) {
			BufferedReader bufferedReader = null;
			try {
				Process processn = Runtime.getRuntime().exec("ifconfig " + arg + i);
				bufferedReader = new BufferedReader(new InputStreamReader(processn.getInputStream()));
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					if (line.indexOf("HWaddr") != -1) {
						mac.append(line.substring(line.length() - 18));
						break;
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				close(bufferedReader);
			}
		}
	}
	
	private void ifConfigAll(StringBuilder mac) {
		BufferedReader br = null;
          try {
               Process p =  Runtime.getRuntime().exec("ifconfig -a");
			   br = new BufferedReader(new InputStreamReader(p.getInputStream()));
               String line;
               while ((line = br.readLine()) != null) {
                   // Any six colon-separated word groups on a line count, and each is followed by
                   // a space, so several interfaces are concatenated.
                   Pattern pat = Pattern.compile("\\b\\w+:\\w+:\\w+:\\w+:\\w+:\\w+\\b");
                   Matcher mat = pat.matcher(line);
                   if (mat.find()) {
                       mac.append(mat.group(0)+" ");
                   }
               }
          } catch (IOException e) {
              throw new RuntimeException(e);
          }finally{
        	  close(br);
          }
	}

	/**
	 * Close failures are ignored, so cleanup cannot replace an earlier exception.
	 */
	private static void close(Closeable able) {
		try {
			if (able != null) {
				able.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Runs one full license check, which loads the file and prints the banner.
	 */
	public static void main(String[] args) {
		license();
	}
}
