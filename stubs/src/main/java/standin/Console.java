// Stand-in for the host platform: the start. It loads the preinstalled data, then reads commands, one a line, from
// a file (the first argument) or standard input, and prints what the forms show.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.mvc.list.ListView;

public class Console {

    private static final Pattern TOKEN = Pattern.compile("[^\\s\"]*\"[^\"]*\"|\\S+");
    private static DingTalkServer dingTalk;

    public static void main(String[] args) throws IOException {
        boot();
        FormView.sink = System.out::println;
        InputStream in = args.length > 0 ? Files.newInputStream(Paths.get(args[0])) : System.in;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        if (dingTalk != null) {
            dingTalk.stop();
        }
    }

    /** A fresh platform: the preinstalled data and the stand-in's own grants, the administrator in zh_CN, no form open. */
    public static void boot() {
        Store.clear();
        FormView.OPEN.clear();
        Store.load(resource("/data/preinstalled.json"));
        Store.load(resource("/standin/grants.json"));
        RequestContext.get().setUserId(1L);
        RequestContext.get().setLang(Lang.zh_CN);
    }

    private static String resource(String name) {
        try (InputStream in = Console.class.getResourceAsStream(name)) {
            return new String(Metadata.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void run(String line) throws IOException {
        List<String> words = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            words.add(m.group());
        }
        String command = words.get(0);
        String rest = line.substring(command.length()).trim();
        switch (command) {
            case "load": Store.load(new String(Files.readAllBytes(Paths.get(unquote(words.get(1)))), StandardCharsets.UTF_8)); break;
            case "user": RequestContext.get().setUserId(Long.parseLong(words.get(1))); break;
            case "lang": RequestContext.get().setLang(Lang.valueOf(words.get(1))); break;
            case "open": FormView.open(words.get(1), "new".equals(words.get(2)) ? null : value(words.get(2)), params(words.subList(3, words.size()))); break;
            case "list": ListView.open(words.get(1), params(words.subList(2, words.size()))); break;
            case "filter": list().filter(words.get(1), unquote(words.get(2)), unquote(words.get(3))); break;
            case "set": set(words, rest.substring(words.get(1).length()).trim()); break;
            case "row": FormView.current().getModel().createNewEntryRow(words.get(1)); break;
            case "click": FormView.current().click(words.get(1)); break;
            case "item": FormView.current().item(words.get(1)); break;
            case "op": FormView.current().op(words.get(1)); break;
            case "select": list().select(words.subList(1, words.size()).toArray()); break;
            case "link": list().link(words.get(1)); break;
            case "focus": FormView.current().focus(words.get(1), Integer.parseInt(words.get(2))); break;
            case "tab": FormView.current().tab(words.get(1), words.get(2)); break;
            case "f7": FormView.current().f7(words.get(1)); break;
            case "confirm": FormView.current().confirm(words.get(1)); break;
            case "return": FormView.current().answer(JSON.parse(rest)); break;
            case "returntext": FormView.current().answer(unquote(rest)); break;
            case "close": FormView.current().close(); break;
            case "show": System.out.println(FormView.current().describe()); break;
            case "forms": FormView.OPEN.forEach(v -> System.out.println("  " + v.getFormId())); break;
            case "dingtalk": dingtalk(words); break;
            default: System.out.println("commands: load user lang open list filter set row click item op select link focus tab f7"
                + " confirm return returntext close show forms dingtalk");
        }
    }

    private static ListView list() {
        return (ListView) FormView.current();
    }

    /** Starts the DingTalk stand-in (dingtalk <port> <seed.json>) and points the project at it, or shows its state. */
    private static void dingtalk(List<String> words) {
        if (words.size() > 2) {
            dingTalk = DingTalkServer.start(Integer.parseInt(words.get(1)), unquote(words.get(2)));
            System.setProperty("dingtalk.url", "http://127.0.0.1:" + dingTalk.getPort());
        }
        System.out.println("  dingtalk: " + dingTalk);
    }

    /** key=value words: a quoted value is a text, digits a Long, true/false a Boolean. */
    private static Map<String, Object> params(List<String> words) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String word : words) {
            int eq = word.indexOf('=');
            params.put(word.substring(0, eq), value(word.substring(eq + 1)));
        }
        return params;
    }

    private static Object value(String word) {
        if (word.startsWith("\"")) {
            return unquote(word);
        }
        if (word.matches("-?\\d+")) {
            return Long.valueOf(word);
        }
        return "true".equals(word) || "false".equals(word) ? (Object) Boolean.valueOf(word) : word;
    }

    private static String unquote(String word) {
        return word.length() > 1 && word.startsWith("\"") && word.endsWith("\"") ? word.substring(1, word.length() - 1) : word;
    }

    /** set <field> <value> [row]; the value null is no value, and a value that starts with { or [ is JSON to the line's end. */
    private static void set(List<String> words, String value) {
        if (value.startsWith("{") || value.startsWith("[")) {
            FormView.current().set(words.get(1), JSON.parse(value));
        } else {
            FormView.current().set(words.get(1), "null".equals(words.get(2)) ? null : unquote(words.get(2)),
                words.size() > 3 ? Integer.parseInt(words.get(3)) : -1);
        }
    }
}
