package kd.bos.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Console;

public class MessageFailDetailUtilTest {

    @Before
    public void boot() {
        Console.boot();
    }

    @Test
    public void downloadHasBasicInfoEncodedParametersAndReason() {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("wf_msg_failmessage");
        message.set("title", "Invoice");
        message.set("content", "raw");
        message.set("desenscontent", "masked");
        message.set("state", "fail");
        message.set("config", "{\"phone\":[\"13812345678\"],\"bizDescprtion\":\"b\",\"msgUrl\":\"http://config\"}");
        message.set("runtimeconfig", "{\"msgUrl\":\"http://runtime\"}");
        message.set("failreason", "timeout");
        SaveServiceHelper.save(new DynamicObject[] {message});

        List<Tuple<String, String>> sections = MessageFailDetailUtil.getDownloadData((Long) message.getPkValue());

        assertEquals(3, sections.size());
        String basic = sections.get(0).getItem2();
        assertTrue(basic, basic.contains("标题：\"Invoice\"") && basic.contains("内容：\"masked\""));
        assertTrue(basic, basic.contains("状态：\"推送失败\"") && basic.contains("消息链接：\"http://runtime\""));
        assertTrue(basic, basic.contains("标签：\"-\""));
        String parameters = sections.get(1).getItem2();
        assertTrue(parameters, parameters.contains("\"phone\":\"{enc}") && !parameters.contains("13812345678"));
        assertEquals("timeout", sections.get(2).getItem2());
        assertNull(MessageFailDetailUtil.getDownloadData(1L));
    }
}
