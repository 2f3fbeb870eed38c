package vn.com.ralmelin.fb;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import vn.com.ralmelin.StandIn;
import vn.com.ralmelin.dto.FanpageInfo;

public class ExtractFanpageInfoTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void writesTheGraphObjectOfEachPage() throws Exception {
		ExtractFanpageInfo extract = new ExtractFanpageInfo();
		List<FanpageInfo> infos = extract.getFanpageInfos(
				Arrays.asList("https://www.facebook.com/cocacola?ref=ts", "https://www.facebook.com/nosuchpage", ""));
		assertEquals("40796308305", infos.get(0).getInfo().getString("id"));
		// An unknown page is not an exception: its info is the Graph error object, with code 803.
		assertEquals(803, infos.get(1).getInfo().getJSONObject("error").getInt("code"));

		extract.writeJsonFiles(infos);
		// The path comes from config.properties under file_fanpage_info. Three lines means one per
		// input in order, and the empty link still writes a line, an empty object.
		List<String> lines = Files.readAllLines(Paths.get(StandIn.config("file_fanpage_info")));
		assertEquals(3, lines.size());
		assertEquals("Coca-Cola", new JSONObject(lines.get(0)).getJSONObject("info").getString("name"));
		assertEquals(true, new JSONObject(lines.get(1)).getJSONObject("info").has("error"));
		assertEquals("{}", lines.get(2));
	}
}
