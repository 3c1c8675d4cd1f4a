/*
 * Builds a searchable text layer from an OFD page content document and locates keywords on it.
 * parseContentDoc concatenates the text of each TextObject into pageStr and records, per
 * TextObjectInfo, its index range in that string and one X and Y coordinate per character.
 * TextFinder then searches pageStr and maps each match's first and last index back through those
 * ranges to a bounding box. If setSeal has given a non-zero size, it also centres a seal of that
 * size on the box. parseContentDoc has to run before TextFinder, or there is nothing to search.
 */
package com.garsalix.ofd.core;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.executes.entity.Position;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class KGTextFinder {
   private Document contentDoc;  //OFD内容文档			
   private List<TextObjectInfo> textObjectInfos = new ArrayList<TextObjectInfo>();
   /**
    * TextFinder appends to this same list and returns it, so matches from earlier calls stay in
    * the result.
    */
   private List<Position> positions = new ArrayList<Position>();   
   private StringBuilder pageStr = new StringBuilder();    //页面文本   
   /**
    * Seal size in the same units as the page coordinates; while either value is 0, TextFinder does
    * not compute a seal position.
    */
   private int width;
   private int height;
   
   public KGTextFinder(Document contentDoc){
	   this.contentDoc = contentDoc;
   }
   
   public void setSeal(int width,int height){
	   this.width = width;
	   this.height = height;
   }
   
	public void parseContentDoc(){		
		List<Element> textObjects  = contentDoc.selectNodes("/ofd:Page/ofd:Content/ofd:Layer/ofd:TextObject");
		for(Element textObject:textObjects){
			TextObjectInfo textObjectInfo = new TextObjectInfo(); //TextObjects
			textObjectInfo.setID(Integer.parseInt(textObject.attributeValue("ID")));
			
			String boundary = textObject.attributeValue("Boundary");
			if(boundary != null){
				// Boundary holds four space-separated numbers: x, y, width and height of the
				// object.
				String[] s = boundary.split(" ");
				textObjectInfo.setBounX(Float.parseFloat(s[0]));
				textObjectInfo.setBounY(Float.parseFloat(s[1]));
				textObjectInfo.setBounW(Float.parseFloat(s[2]));
				textObjectInfo.setBounH(Float.parseFloat(s[3]));
			}
			
			if(textObject.attributeValue("HScale") != null)
				textObjectInfo.sethScale(Float.parseFloat(textObject.attributeValue("HScale")));
			
			String ctm = textObject.attributeValue("CTM");  //TextObjects中CTM
			if(ctm != null){
				// Of the six CTM values, only a, d, e and f are kept: a and d scale X and Y, and e
				// and f shift them.
				String[] s = ctm.split(" ");
				textObjectInfo.setCtma(Float.parseFloat(s[0]));
				textObjectInfo.setCtmd(Float.parseFloat(s[3]));
				textObjectInfo.setCtme(Float.parseFloat(s[4]));
				textObjectInfo.setCtmf(Float.parseFloat(s[5]));
			}
			
			textObjectInfo.setSize(Float.parseFloat(textObject.attributeValue("Size")));
			// Example: Size 10, HScale 1 and CTM a 0.5 give a glyph width of 5.
			textObjectInfo.setTextW(textObjectInfo.getSize()*textObjectInfo.gethScale()*textObjectInfo.getCtma());  //字体宽
			textObjectInfo.setTextH(textObjectInfo.getSize()*textObjectInfo.getCtmd());  //字体高
			
			// The start index is taken before this object's text is appended, and the end is set
			// afterwards as length minus 1, so the range is inclusive; an object with no text ends
			// one below its start.
			textObjectInfo.setPageIndexStart(pageStr.length());
			List<Element> textCodes =  textObject.elements("TextCode");
			StringBuilder text = new StringBuilder();
			List<Float> posX = new ArrayList<Float>();
			List<Float> posY = new ArrayList<Float>();
			List<TextCodeInfo> textCodeInfos = new ArrayList<TextCodeInfo>();
			float preX = 0.0f;
			float preY = 0.0f;
			for(Element textCode:textCodes){  //TextCode部分				
				// Only an exactly empty TextCode is skipped; whitespace-only code is kept and
				// trimmed to an empty codeText, which adds no characters.
				if("".equals(textCode.getText())){
					continue;
				}
				TextCodeInfo textCodeInfo = new TextCodeInfo();
				String codeText = textCode.getTextTrim();
				textCodeInfo.setCodeText(codeText);
				if(textCode.attributeValue("X") != null){
					textCodeInfo.setX(Float.parseFloat(textCode.attributeValue("X")) * textObjectInfo.getCtma());
					preX = textCodeInfo.getX();
				}else{
					// A TextCode without X reuses the last X seen in the same TextObject; preX
					// starts at 0 for each object.
					textCodeInfo.setX(preX);
				}
				
				if(textCode.attributeValue("Y") != null){
					textCodeInfo.setY(Float.parseFloat(textCode.attributeValue("Y")) * textObjectInfo.getCtmd());
					preY = textCodeInfo.getY();
				}else{
					textCodeInfo.setY(preY);
				}
				
				String deltaXValue = textCode.attributeValue("DeltaX");
				if(deltaXValue != null && !"".equals(deltaXValue)){  //X轴有偏移
					String[] s = deltaXValue.split(" ");					
					float[] f = KGCommonUtils.StringToFloat(s,codeText,textObjectInfo.getCtma());					
					textCodeInfo.setDeltaX(f);
					// Example: X 10, Boundary x 5, CTM e 0 and deltas [3, 3] give positions 15, 18
					// and 21; there is one entry more than there are deltas.
					float startx = textCodeInfo.getX() + textObjectInfo.getBounX()+textObjectInfo.getCtme() ;
					posX.add(startx);
					float nextx = startx;
					for(int i = 0 ; i < textCodeInfo.getDeltaX().length; i++){
						posX.add( nextx + textCodeInfo.getDeltaX()[i]);
						nextx += textCodeInfo.getDeltaX()[i];
					}
				}else{
					// Without DeltaX, every character of this TextCode gets the same starting X.
					for(int i=0;i<codeText.length();i++){
						posX.add(textCodeInfo.getX() + textObjectInfo.getBounX()+textObjectInfo.getCtme());
					}
				}				
				
				String deltaYValue = textCode.attributeValue("DeltaY");
				if(deltaYValue != null && !"".equals(deltaYValue)){  //Y轴有偏移
					String[] s = deltaYValue.split(" ");										
					float[] f = KGCommonUtils.StringToFloat(s,codeText,textObjectInfo.getCtmd());
					textCodeInfo.setDeltaY(f);      				
					// The baseline Y is moved up by five sixths of the glyph height and clamped at
					// 0. Example: Y 12, textH 12, f 0 gives 12 - 10 = 2, then Boundary y 100 makes
					// 102.
					float y = textCodeInfo.getY() - (textObjectInfo.getTextH() * 5/6 + textObjectInfo.getCtmf());
					y = (y > 0?y:0);
					float starty = y + textObjectInfo.getBounY() + textObjectInfo.getCtmf();
					posY.add(starty);
					float nexty = starty;
					for(int i = 0 ; i < textCodeInfo.getDeltaY().length; i++){
						posY.add( nexty + textCodeInfo.getDeltaY()[i]);
						nexty += textCodeInfo.getDeltaY()[i];
					}
				}else{
					float y = textCodeInfo.getY() - (textObjectInfo.getTextH() * 5/6 + textObjectInfo.getCtmf());
					y = (y > 0?y:0);					
					for(int i=0;i<codeText.length();i++){
						posY.add(y +textObjectInfo.getBounY() + textObjectInfo.getCtmf());
					}
				}
				text.append(codeText);
				textCodeInfos.add(textCodeInfo);
			}
			pageStr.append(text);
			textObjectInfo.setText(text.toString());
			// posX and posY are indexed by character offset from pageIndexStart, which is how
			// TextFinder looks up a match's coordinates.
			textObjectInfo.setPageIndexEnd(pageStr.length()-1);
			textObjectInfo.setTextX(posX.toArray());
			textObjectInfo.setTextY(posY.toArray());
			textObjectInfos.add(textObjectInfo);
		}
	}
	
	public List<Position> TextFinder(String text, boolean textOnceFindReturn){
		int len = text.length();      //关键字长度
		String pageText = pageStr.toString();
		int i = 0;
		float sx = 0;  //起始X
		float sy = 0;  //起始Y
		float ex = 0;  //结束X
		float ey = 0;  //结束Y
		while((i = pageText.indexOf(text, i )) != -1){
			int end = i + text.length() - 1;	
			Position p = new Position();
			for(TextObjectInfo info:textObjectInfos){
				// The object whose inclusive range holds the match start supplies the lower-left
				// corner from its coordinate at that offset.
				if(info.getPageIndexStart() <= i && info.getPageIndexEnd() >= i){
					 int s = i - info.getPageIndexStart();
					 sx = (Float)info.getTextX()[s];
					 p.setLlx(sx);
					 sy = (Float)info.getTextY()[s];
					 p.setLly(sy);
				}
				
				if(info.getPageIndexStart() <= end && info.getPageIndexEnd() >= end){
					char lastText = pageText.charAt(end);
					boolean isChinese = KGCommonUtils.isChinese(lastText);
					// The index s + 1 equals end minus the object's start, the last character's
					// own slot. A character that KGCommonUtils.isChinese rejects adds half the
					// glyph size instead of the full size.
					int s = end - info.getPageIndexStart() - 1;
					if(!isChinese){
						ex = (Float)info.getTextX()[s+1] + info.getTextW()/2;   //原点一半
						ey = (Float)info.getTextY()[s+1] + info.getTextH()/2;   //原点一半		
					}else{
						ex = (Float)info.getTextX()[s+1] + info.getTextW();   //原始
						ey = (Float)info.getTextY()[s+1] + info.getTextH();   //原始
					}
					p.setUrx(ex);
					p.setUry(ey);
				}
				
				float sealX = 0;
				float sealY = 0;
				// The check runs inside the loop over objects, so it fires once the end object has
				// set ex and ey. Example: sx 100, ex 140, width 41 gives 100 + 20 - 20 = 100,
				// because width/2 is integer division. The reset stops the next match from reusing
				// these values.
				if(width != 0 && height != 0 && ex != 0 && ey != 0){
					sealX = sx + (ex - sx)/2 - width/2; 
					sealY = sy + (ey - sy)/2 - height/2;
					p.setX(sealX);
					p.setY(sealY);
					sx = 0;
					sy = 0;
					ex = 0;
					ey = 0;
				}
			}
			positions.add(p);
			// Searching resumes after the whole keyword, so overlapping occurrences are not
			// reported; textOnceFindReturn stops after the first match.
			i += len;
			if(textOnceFindReturn){
				break;
			}			
		}
		return positions;
	}
}
