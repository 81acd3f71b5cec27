/*
 * Finds the description of a status code in the XML resource /com/lordavex/code_info.xml, parsed
 * with JDOM. getCodeInfo gets the root from getElement, walks the root's direct children and
 * returns the text of the first element whose id attribute equals the code.
 */
package com.lordavex.client;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class CodeInfoReader {
	public static String getCodeInfo(String code) {
		Element root = getElement();
		 List<?> list = root.getChildren();

		Iterator<?> i = list.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof Text) {
				Text t_d = (Text) obj;
				System.out.println("Text: " + t_d.getText());
			} else if (obj instanceof Attribute) {
				System.out.println("Attribute: " + obj);
			} else if (obj instanceof Element) {
				Element ele = (Element) obj;
				// The match is exact string equality, so "0000" does not match "0", and a null
				// code throws NullPointerException here.
				if (code.equals(ele.getAttributeValue("id"))) {
					return "编码：" + code + "，编码信息：" + ele.getText();
				}
			}
		}
		// Reached when no child element carries the code, including when the root has no children.
		return "编码：" + code + "，编码信息：无此编码信息";
	}

	/**
	 * The resource is parsed again on every call. Any exception, such as a missing resource or
	 * malformed XML, is swallowed and null is returned, so getCodeInfo then fails at
	 * root.getChildren().
	 */
	private static Element getElement() {
		Document doc = null;
		Element root = null;
		if (doc == null) {
			try {
				SAXBuilder sb = new SAXBuilder();
				String fileName = "/com/lordavex/code_info.xml";
				InputStream fileName_is = CodeInfoReader.class
						.getResourceAsStream(fileName);
				doc = sb.build(fileName_is);
				root = doc.getRootElement();
			} catch (Exception e) {
			}
		}
		return root;
	}

}
