/*
 * Part of the stand-in for the DataMover program (see DataMover.java); this is a stand-in, not
 * the real DataMover. It reads the show folders that AddContent writes under defaultFilePath
 * (NAME/NAME.xml, the picture, the media copy), builds the guide from them and deletes them.
 */
package DataMover100D;

import Common100D.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

class ShowFolders
{
	static final String DEFAULT_DIMENSION = "My Shows";

	/**
	 * One show folder whose xml parses: its FILE elements, and its media copy (null while there
	 * is none, when the folder is not yet a show).
	 */
	static class Show
	{
		File folder;
		long fileID;
		String title, description, duration, link, picture, keywords, dimension;
		File media;
	}

	private final File root;
	private final Log log;

	ShowFolders(File root, Log log)
	{
		this.root = root;
		this.log = log;
	}

	/**
	 * Every sub-folder NAME of the root that holds a NAME.xml with a FILE root and a numeric
	 * FILEID, by folder name. A folder whose xml does not parse is logged and left out.
	 */
	List<Show> readAll()
	{
		List<Show> shows = new ArrayList<Show>();
		File[] folders = root.listFiles(File::isDirectory);
		if (folders == null)
		{
			return shows;
		}
		Arrays.sort(folders);
		for (File folder : folders)
		{
			File xml = new File(folder, folder.getName() + ".xml");
			if (!xml.isFile())
			{
				continue;
			}
			Show show = new Show();
			show.folder = folder;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Errors are thrown, not printed
				builder.setErrorHandler(new DefaultHandler());
				Element file = builder.parse(xml).getDocumentElement();
				if (!file.getTagName().equals("FILE"))
				{
					throw new IOException("root element is " + file.getTagName());
				}
				show.fileID = Long.parseLong(text(file, "FILEID").trim());
				show.title = text(file, "TITLE");
				show.description = text(file, "DESCRIPTION");
				show.duration = text(file, "DURATION").trim();
				show.link = text(file, "LINK");
				show.picture = text(file, "PICTURE").trim();
				show.keywords = text(file, "KEYWORDS");
				show.dimension = text(file, "DIMENSION").trim();
				if (show.dimension.isEmpty())
				{
					show.dimension = DEFAULT_DIMENSION;
				}
			}
			catch (Exception e)
			{
				log.logEvent("DataMover: skipping " + xml + ": " + e);
				continue;
			}
			// The media copy: any regular file other than the xml and the picture
			File[] files = folder.listFiles(File::isFile);
			if (files != null)
			{
				Arrays.sort(files);
				for (File f : files)
				{
					if (!f.getName().equals(xml.getName()) && !f.getName().equals(show.picture))
					{
						show.media = f;
						break;
					}
				}
			}
			shows.add(show);
		}
		return shows;
	}

	/**
	 * The guide XML (UTF-8) of the folders that hold their media copy; "My Shows" comes first,
	 * the other dimensions follow by name. version and upgrade become attributes when not null.
	 */
	byte[] guide(String version, String upgrade) throws Exception
	{
		Map<String, List<Show>> dimensions = new TreeMap<String, List<Show>>(
				Comparator.comparing((String name) -> !name.equals(DEFAULT_DIMENSION)).thenComparing(Comparator.naturalOrder()));
		for (Show show : readAll())
		{
			if (show.media != null)
			{
				dimensions.computeIfAbsent(show.dimension, k -> new ArrayList<Show>()).add(show);
			}
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element guide = doc.createElement("GUIDE");
		doc.appendChild(guide);
		if (version != null)
		{
			guide.setAttribute("VERSION", version);
		}
		if (upgrade != null)
		{
			guide.setAttribute("UPGRADE", upgrade);
		}
		for (Map.Entry<String, List<Show>> dimension : dimensions.entrySet())
		{
			Element dimensionElement = doc.createElement("DIMENSION");
			dimensionElement.setAttribute("NAME", dimension.getKey());
			guide.appendChild(dimensionElement);
			for (Show show : dimension.getValue())
			{
				File picture = new File(show.folder, show.picture);
				Element file = doc.createElement("FILE");
				dimensionElement.appendChild(file);
				add(doc, file, "FILEID", Long.toString(show.fileID));
				add(doc, file, "TITLE", show.title);
				add(doc, file, "DESCRIPTION", show.description);
				add(doc, file, "DURATION", show.duration);
				add(doc, file, "LINK", show.link);
				add(doc, file, "PICTURE", !show.picture.isEmpty() && picture.isFile() ? picture.getAbsolutePath() : "");
				add(doc, file, "KEYWORDS", show.keywords);
				add(doc, file, "FILENAME", show.media.getAbsolutePath());
			}
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * Delete (recursively) every show folder whose xml has this FILEID.
	 * @return how many folders were deleted
	 */
	int delete(long fileID) throws IOException
	{
		int deleted = 0;
		for (Show show : readAll())
		{
			if (show.fileID != fileID)
			{
				continue;
			}
			// Deepest paths first; links are deleted, not followed
			try (Stream<Path> paths = Files.walk(show.folder.toPath()))
			{
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				{
					Files.delete(path);
				}
			}
			log.logEvent("DataMover: deleted show folder " + show.folder);
			deleted++;
		}
		return deleted;
	}

	/**
	 * The text of the first element of that name, or "" when there is none.
	 */
	private static String text(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static void add(Document doc, Element parent, String tag, String text)
	{
		Element element = doc.createElement(tag);
		element.appendChild(doc.createTextNode(text));
		parent.appendChild(element);
	}
}
