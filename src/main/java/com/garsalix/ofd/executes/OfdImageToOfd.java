/*
 * Builds an OFD package from image files: it writes an OFD directory tree under url/filename, zips
 * that tree's top-level entries into url/filename.ofd, then deletes the tree. Callers set
 * imageurl, url and filename before createOfd. imagebyte and dpilist are filled from the image
 * files during the build. createStructure fixes the order: OFD.xml, load images, write Res/image_i
 * files and Page_i folders, then DocumentRes.xml, Content.xml and Document.xml. The maxID counter
 * is shared by those last three writers, which hand out object IDs in that order. With two images,
 * media get IDs 1 and 2, page layers and image objects get 3 to 6, pages get 7 and 8, and
 * MaxUnitID is 9.
 */
package com.garsalix.ofd.executes;

import com.garsalix.ofd.utils.FileUtil;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class OfdImageToOfd {

	/**
	 * Source image paths; the text after the last dot picks the encoder used to re-encode each
	 * image.
	 */
	private List<String> imageurl;
	/**
	 * Re-encoded image bytes, index-aligned with imageurl and dpilist.
	 */
	private List<byte[]> imagebyte;
	private List<Integer> dpilist;
	private String url;
	private String filename;
	/**
	 * Next free object ID; must start at 1 so that media IDs in DocumentRes.xml equal the i+1
	 * ResourceIDs written in Content.xml.
	 */
	private int maxID = 1;

	public List<byte[]> getImagebyte() {
		return imagebyte;
	}

	public void setImagebyte(List<byte[]> imagebyte) {
		this.imagebyte = imagebyte;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public List<String> getImageurl() {
		return imageurl;
	}

	public void setImageurl(List<String> imageurl) {
		this.imageurl = imageurl;
	}

	public List<Integer> getDpilist() {
		return dpilist;
	}

	public void setDpilist(List<Integer> dpilist) {
		this.dpilist = dpilist;
	}

	/**
	 * An empty image list aborts with a message-less RuntimeException before anything is written
	 * to disk.
	 */
	public void createOfd() throws IOException, ZipException, ImageReadException {
		// 如果不存在图片，抛出异常
		if (this.getImageurl().size() == 0) {
			throw new RuntimeException();
		}
		// 创建文件目录结构
		createStructure();
		// Zips the tree before it is removed, so the .ofd file outlives the working folder.
		getOfdFile();
		// 删除原目录下文件
		FileUtil.deleteFolder(getUrl() + "/" + getFilename());
	}

	/**
	 * 创建OFD结构
	 * @throws ImageReadException 
	 */
	private void createStructure() throws IOException, ImageReadException {
		// mkdirs also creates url/filename and Doc_0, which createOfdxml and the later writers
		// need to exist.
		File file = new File(getUrl() + "/" + getFilename() + "/Doc_0/Res");
		file.mkdirs();
		// 1.创建OFD.xml文件
		createOfdxml();
		// 2.获取字节byte
		loadimage();
		// 3.创建Doc_0文件夹以及下面的文件
		for (int i = 0; i < imagebyte.size(); i++) {
			byte[] image = imagebyte.get(i);
			// The actual byte signature, not the source extension, decides the stored file's
			// extension; an empty result leaves a name ending in a bare dot.
			String format = getImageType(image);
			// Res files are named image_0, image_1, ..., matching the Page_i folder made for the
			// same index.
			String img = "image_" + i + "." + format;
			// 3.1 创建图片文件
			byte2image(image, this.getUrl() + "/" + this.getFilename() + "/Doc_0/Res/" + img);
			// 3.2 创建Pages文件夹
			file = new File(getUrl() + "/" + getFilename() + "/Doc_0/Pages/Page_" + i);
			file.mkdirs();
		}
		// 4.创建DocumentRes.xml文件
		createDocumentResxml();
		// 5.创建Content.xml文件
		createContentxml();
		// 6.创建Document.xml文件
		createDocument();
	}

	/**
	 * 获取输入图片的字节byte
	 */
	private void loadimage() throws IOException, ImageReadException {
		ByteArrayOutputStream outStream = null;
		List<byte[]> list = new ArrayList<byte[]>();
		List<Integer> listdpi = new ArrayList<Integer>();
		for (int i = 0; i < this.imageurl.size(); i++) {

			String format = this.imageurl.get(i).substring(this.imageurl.get(i).lastIndexOf(".") + 1);
			BufferedImage image = ImageIO.read(new File(this.imageurl.get(i)));
			outStream = new ByteArrayOutputStream();
			// Re-encodes the decoded image in its own extension's format rather than copying the
			// original bytes.
			ImageIO.write(image, format, outStream);
			byte[] bs = outStream.toByteArray();
			list.add(bs);
			// 获取dpi
			File picture = new File(this.imageurl.get(i));
			ImageInfo imageInfo = Sanselan.getImageInfo(picture);
			// A physical dpi of -1 falls back to 96, and bmp files always use 96 regardless of
			// what was read.
			int dpi = imageInfo.getPhysicalHeightDpi();
			dpi = (dpi == -1) ? 96 : dpi; // 获取不到，默认96
			if (format.equals("bmp")) { // bmp获取不到
				dpi = 96;
			}
			listdpi.add(dpi);
		}
		outStream.close();
		this.setImagebyte(list);
		this.setDpilist(listdpi);
	}

	/**
	 * 创建Document.xml文件
	 */
	private void createDocument() {
		try {
			File file = new File(getUrl() + "/" + getFilename() + "/Doc_0/" + "Document.xml");
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("ofd:Document");
			root.addNamespace("ofd", "http://www.ofdspec.org");
			Element pages = root.addElement("ofd:Pages");
			for (int i = 0; i < imagebyte.size(); i++) {
				Element node = pages.addElement("ofd:Page");
				// Page IDs are taken last, after media, layer and image-object IDs were handed
				// out.
				node.addAttribute("ID", maxID + "");
				node.addAttribute("BaseLoc", "Pages/Page_" + i + "/Content.xml");
				this.maxID++;
			}
			Element comm = root.addElement("ofd:CommonData");
			Element node = comm.addElement("ofd:DocumentRes");
			node.addText("DocumentRes.xml");
			node = comm.addElement("ofd:MaxUnitID");
			// Written after the page loop, so MaxUnitID is one past the last ID actually used.
			node.addText(this.maxID + "");
			node = comm.addElement("ofd:PageArea");
			Element pb = node.addElement("ofd:PhysicalBox");
			// Document-wide default page area; each page's own size goes into its Content.xml.
			pb.addText("0 0 210 297");

			OutputFormat format = new OutputFormat();
			format.setIndentSize(2);
			format.setNewlines(true);
			format.setTrimText(true);
			format.setPadText(true);
			format.setNewLineAfterDeclaration(true);

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				XMLWriter writer = new XMLWriter(outputStream, format);
				writer.write(doc);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 创建Content.xml文件
	 */
	private void createContentxml() {
		// The i-th file in this listing is paired with dpilist entry i and folder Page_i, so the
		// listing order must match the image_i order.
		List<File> list = FileUtil.getFileSort(getUrl() + "/" + getFilename() + "/Doc_0/Res");
		for (int i = 0; i < list.size(); i++) {
			try {
				File filedoc = new File(
						getUrl() + "/" + getFilename() + "/Doc_0/Pages/Page_" + i + "/" + "Content.xml");

				File picture = new File(getUrl() + "/" + getFilename() + "/Doc_0/Res/" + list.get(i).getName());

				int dpi = this.dpilist.get(i);
				int width = 0, height = 0;
				if (list.get(i).getName().indexOf(".bmp") > 0) {
					// 如果是bmp，不能用Sanselan.getImageInfo
					BufferedImage image = ImageIO.read(picture);
					// Converts pixels to millimetres via inches (25.4 mm each) and truncates: 1000
					// px at 96 dpi gives 264.58, stored as 264.
					width = (int) ((float) image.getWidth() / dpi * 25.4);
					height = (int) ((float) image.getHeight() / dpi * 25.4);
				} else {
					ImageInfo imageInfo = Sanselan.getImageInfo(picture);
					width = (int) ((float) imageInfo.getWidth() / dpi * 25.4);
					height = (int) ((float) imageInfo.getHeight() / dpi * 25.4);
				}
				// One box string serves as all four page boxes and as the image boundary, so the
				// image fills the whole page.
				String bound = "0 0 " + width + " " + height;
				Document doc = DocumentHelper.createDocument();
				Element root = doc.addElement("ofd:Page");
				root.addNamespace("ofd", "http://www.ofdspec.org");
				Element area = root.addElement("ofd:Area");
				Element node = area.addElement("ofd:ApplicationBox");
				node.addText(bound);
				node = area.addElement("ofd:ContentBox");
				node.addText(bound);
				node = area.addElement("ofd:BleedBox");
				node.addText(bound);
				node = area.addElement("ofd:PhysicalBox");
				node.addText(bound);
				Element content = root.addElement("ofd:Content");
				Element layer = content.addElement("ofd:Layer");
				layer.addAttribute("ID", this.maxID + "");
				layer.addAttribute("Type", "Body");

				this.maxID++;
				Element imageEle = layer.addElement("ofd:ImageObject");
				imageEle.addAttribute("ID", this.maxID + "");
				// The CTM scales the unit image square to width by height, stretching it over the
				// page.
				imageEle.addAttribute("CTM", width + " 0 0 " + height + " 0 0");
				imageEle.addAttribute("Boundary", bound);
				// Refers to the MultiMedia ID given in DocumentRes.xml, valid only because those
				// IDs were numbered 1..n from the same listing.
				imageEle.addAttribute("ResourceID", i + 1 + "");
				this.maxID++;

				OutputFormat format = new OutputFormat();
				format.setIndentSize(2);
				format.setNewlines(true);
				format.setTrimText(true);
				format.setPadText(true);
				format.setNewLineAfterDeclaration(true);

				FileOutputStream outputStream = new FileOutputStream(filedoc);
				try {
					XMLWriter writer = new XMLWriter(outputStream, format);
					writer.write(doc);
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (ImageReadException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 创建DocumentRes.xml文件
	 */
	private void createDocumentResxml() {
		try {
			File file = new File(getUrl() + "/" + getFilename() + "/Doc_0/DocumentRes.xml");
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("ofd:Res");
			root.addNamespace("ofd", "http://www.ofdspec.org");
			root.addAttribute("BaseLoc", "Res");
			Element mu = root.addElement("ofd:MultiMedias");
			List<File> list = FileUtil.getFileSort(getUrl() + "/" + getFilename() + "/Doc_0/Res");
			for (int i = 0; i < list.size(); i++) {

				// Takes everything after the first dot and upper-cases it, e.g. "image_0.png"
				// gives "PNG".
				String format = list.get(i).getName()
						.substring(list.get(i).getName().indexOf(".") + 1, list.get(i).getName().length());
				Element sub = mu.addElement("ofd:MultiMedia");
				// Media IDs start the shared counter, so with maxID at 1 they run 1..n.
				sub.addAttribute("ID", this.maxID + "");
				sub.addAttribute("Type", "Image");
				sub.addAttribute("Format", format.toUpperCase());
				Element subfile = sub.addElement("ofd:MediaFile");
				subfile.addText(list.get(i).getName());

				this.maxID++;
			}

			OutputFormat format = new OutputFormat();
			format.setIndentSize(2);
			format.setNewlines(true);
			format.setTrimText(true);
			format.setPadText(true);
			format.setNewLineAfterDeclaration(true);

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				XMLWriter writer = new XMLWriter(outputStream, format);
				writer.write(doc);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 创建OFD.xml文件
	 */
	private void createOfdxml() {
		try {
			File file = new File(getUrl() + "/" + getFilename() + "/OFD.xml");
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("ofd:OFD");
			root.addNamespace("ofd", "http://www.ofdspec.org");
			root.addAttribute("Version", "1.0");
			root.addAttribute("DocType", "OFD");
			Element body = root.addElement("ofd:DocBody");
			Element info = body.addElement("ofd:DocInfo");
			// 创建者
			Element creator = info.addElement("ofd:Creator");
			creator.addText("Acme Docs");
			// 文档ID
			Element docID = info.addElement("ofd:DocID");
			// A fresh 32-hex-digit random ID each build, with dashes removed.
			docID.addText(UUID.randomUUID().toString().replace("-", ""));
			Element docRoot = body.addElement("ofd:DocRoot");
			// Must point at the path where createDocument writes Document.xml.
			docRoot.addText("Doc_0/Document.xml");

			OutputFormat format = new OutputFormat();
			format.setIndentSize(2);
			format.setNewlines(true);
			format.setTrimText(true);
			format.setPadText(true);
			format.setNewLineAfterDeclaration(true);

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				XMLWriter writer = new XMLWriter(outputStream, format);
				writer.write(doc);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void getOfdFile() throws ZipException {
		// Created next to the working folder, named after it with an .ofd suffix.
		ZipFile zipFile = new ZipFile(getUrl() + "/" + getFilename() + ".ofd");
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

		File currentFile = new File(getUrl() + "/" + getFilename());
		File[] list = currentFile.listFiles();

		// Adding each child rather than the folder itself puts OFD.xml and Doc_0 at the archive
		// root.
		for (File f : list) {
			if (f.isDirectory()) {
				zipFile.addFolder(f.getPath(), parameters);
			} else {
				zipFile.addFile(f, parameters);
			}
		}
	}

	/**
	 * 判断输入图片的格式
	 */
	private String getImageType(byte[] byteArray) throws IOException {
		String type = "";
		ByteArrayInputStream bais = null;
		MemoryCacheImageInputStream mcis = null;
		try {
			bais = new ByteArrayInputStream(byteArray);
			mcis = new MemoryCacheImageInputStream(bais);
			// Every matching reader is checked, and a later known reader overwrites an earlier
			// one's type.
			Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);
			while (itr.hasNext()) {
				ImageReader reader = itr.next();
				if (reader instanceof GIFImageReader) {
					type = "gif";
				} else if (reader instanceof JPEGImageReader) {
					type = "jpg";
				} else if (reader instanceof PNGImageReader) {
					type = "png";
				} else if (reader instanceof BMPImageReader) {
					type = "bmp";
				}
			}
		} finally {
			if (bais != null)
				try {
					bais.close();
				} catch (IOException e) {

				}
			if (mcis != null)
				try {
					mcis.close();
				} catch (IOException e) {

				}
		}
		return type;
	}

	/**
	 * byte数组到图片
	 * 
	 * @param data
	 *            源字节时
	 * @param path
	 *            图片目录保存路径
	 */
	public void byte2image(byte[] data, String path) {
		// Inputs shorter than 3 bytes or an empty path are skipped silently, leaving no file
		// behind.
		if (data.length < 3 || path.equals(""))
			return;
		try {
			FileImageOutputStream imageOutput = new FileImageOutputStream(new File(path));
			imageOutput.write(data, 0, data.length);
			imageOutput.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
