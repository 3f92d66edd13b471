/*
 * Drives the BelreNix main window end to end. Each test launches it through BelreNix.main and
 * finds the new frmChromat frame. It clicks a button by reflection, answers the file chooser that
 * opens, then checks the output files, the display text or ChromatAnalyzer.ini. Inputs are built
 * in a temporary folder: synthetic MS1 runs with Gaussian peaks, CP1251 tab tables and one-weight
 * Encog networks. All tests share the ini in the working directory, and every frame is disposed
 * after each test.
 */
package belrenix;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.encog.engine.network.activation.ActivationSigmoid;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.persist.EncogDirectoryPersistence;
import org.jfree.chart.ChartPanel;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Каждая кнопка окна BelreNix: окно запускается, как его запускает BelreNix.main,
// кнопка нажимается, её JFileChooser отвечает тест.
public class frmChromatTest {

    /**
     * Each test gets a fresh root, and the window writes its outputs beside the chosen inputs, so
     * assertions look there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // C16:0, C18:2, C18:0, C18:3 на 5, 10, 15, 20 мин: ион, интенсивность (999), ...
    static final int[][] SPECTRA = {{74, 999, 87, 650, 43, 351}, {67, 999, 79, 600, 81, 401},
        {74, 999, 87, 650, 43, 351}, {79, 999, 93, 600, 67, 401}};

    /**
     * Peak p in ms1 is centred at scan 50*(p+1), which at 0.1 min per scan is 5, 10, 15 and 20
     * min, matching RT here. Palmitic and stearic share ions, so only their Start–End windows tell
     * them apart.
     */
    static final String SBL = "Code\tName\tRT\tStart\tEnd\tIons\r\n"
            + "1\tПальмитиновая C16:0\t5\t4\t6\t74:999;87:650\r\n"
            + "2\tЛинолевая C18:2\t10\t9\t11\t67:999;81:401\r\n"
            + "3\tСтеариновая C18:0\t15\t14\t16\t74:999;87:650\r\n"
            + "4\tЛиноленовая C18:3\t20\t19\t21\t79:999;93:600\r\n";

    // Строка 5 повторяет строку 1, в окне строки 6 оба пика; пустая строка в середине
    static final String SBL2 = "Code\tName\tRT\tStart\tEnd\tIons\r\n"
            + "1\tПальмитиновая C16:0\t5\t4\t6\t74:999;87:650\r\n"
            + "3\tСтеариновая C18:0\t15\t14\t16\t74:999;87:650\r\n\r\n"
            + "5\tПальмитиновая C16:0\t5\t4\t6\t74:999;87:650\r\n"
            + "6\tC16:0 или C18:0\t10\t4\t16\t74:999;87:650\r\n";

    // Окна закрываются в потоке событий: dispose() из другого потока ждёт событие, которое
    // Swing выбрасывает, если общий владелец диалогов закрывается сам (тест зависал)
    @After
    public void close() throws Exception {
        // invokeAndWait returns only after every frame is gone, so the next start() sees no
        // leftover window.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        });
    }

    // Синтетический прогон: 300 сканов по 0.1 мин, фон -- ион 44, пики с заданными количествами
    File ms1(String name, String scan0, double... amounts) throws IOException {
        StringBuilder s = new StringBuilder("H\tExtractor\tsynthetic\n");
        // k/10 gives RTime 0.00 to 29.90 min over the 300 scans.
        for (int k = 0; k < 300; k++) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
            s.append("S\t0\t0\nI\tRTime\t").append(String.format(Locale.ROOT, "%.2f", k / 10.0));
            s.append("\nI\tBPI\t0\nI\tTIC\t0\nI\tIonInjectionTime\t0\n");
            // Indexed by m/z up to 999; the constant ion 44 makes every scan list at least one
            // ion.
            double[] ions = new double[1000];
            ions[44] = 100;
            for (int p = 0; p < amounts.length; p++) {
                // g is 1 at the centre scan and falls with distance; e.g. p=0, k=53 gives
                // exp(-9/18) ≈ 0.61.
                double g = Math.exp(-Math.pow(k - 50 * (p + 1), 2) / 18);
                for (int q = 0; q < 6; q += 2) {
                    // At the centre, amount 300 and relative intensity 999 give round(300*999/10)
                    // = 29970; peaks sharing an ion add up.
                    ions[SPECTRA[p][q]] += Math.round(amounts[p] * SPECTRA[p][q + 1] * g / 10);
                }
            }
            // Extra text goes only into the first scan, ahead of its ion list; ann1 uses it to add
            // ion 79.
            if (k == 0) {
                s.append(scan0);
            }
            // Only non-zero ions are written, in ascending m/z, as whole numbers.
            for (int m = 0; m < ions.length; m++) {
                if (ions[m] > 0) {
                    s.append(m).append(' ').append((long) ions[m]).append('\n');
                }
            }
        }
        return write(name, s.toString());
    }

    File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // CP1251 keeps the Cyrillic names readable; an existing file is overwritten.
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "CP1251")) {
            w.write(text);
        }
        return f;
    }

    static String read(File f) throws IOException {
        // Decoded with the same charset; callers split on \r\n, so line endings matter.
        return new String(Files.readAllBytes(f.toPath()), "CP1251");
    }

    // Сеть без скрытого слоя: выход = sigmoid(weight * вход[input])
    File net(String name, int inputs, int input, double weight) {
        BasicNetwork n = new BasicNetwork();
        // Input layer has no activation and no bias, so the single sigmoid output depends only on
        // the weighted inputs.
        n.addLayer(new BasicLayer(null, false, inputs));
        n.addLayer(new BasicLayer(new ActivationSigmoid(), false, 1));
        n.getStructure().finalizeStructure();
        // Weight from layer 0, neuron input, to output neuron 0.
        n.setWeight(0, input, 0, weight);
        File f = new File(tmp.getRoot(), name);
        EncogDirectoryPersistence.saveObject(f, n);
        return f;
    }

    /**
     * Reloaded on each call so an assertion sees the values saved after the last press.
     */
    static Properties ini() throws IOException {
        Properties p = new Properties();
        try (FileInputStream is = new FileInputStream("ChromatAnalyzer.ini")) {
            p.load(is);
        }
        return p;
    }

    static frmChromat start() throws Exception {
        // Frames that already exist are remembered, so a window from an earlier start() is not
        // taken for the new one.
        Set<Frame> before = new HashSet<>(Arrays.asList(Frame.getFrames()));
        BelreNix.main(new String[0]);
        // Polls every 50 ms for up to 30 s and accepts the frame only once it is showing.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof frmChromat && !before.contains(f) && f.isShowing()) {
                    return (frmChromat) f;
                }
            }
        }
        throw new AssertionError("окно не открылось");
    }

    @SuppressWarnings("unchecked")
    static <T> T get(frmChromat w, String field) throws Exception {
        // The name must match a declared field of frmChromat exactly; otherwise
        // NoSuchFieldException fails the test.
        java.lang.reflect.Field f = frmChromat.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(w);
    }

    static String display(frmChromat w) throws Exception {
        // \r is removed so expected text can use \n alone.
        return ((JTextPane) get(w, "Display")).getText().replace("\r", "");
    }

    static void debug(frmChromat w) throws Exception {
        JCheckBox c = get(w, "chkDebug");
        // Set on the event thread and waited for, so the box is selected before the next press.
        SwingUtilities.invokeAndWait(() -> c.setSelected(true));
    }

    // Нажимает кнопку и выбирает files в её диалоге; в режиме отладки ждёт конца задачи
    static void press(frmChromat w, String button, File... files) throws Exception {
        JButton b = get(w, button);
        // invokeLater rather than invokeAndWait: doClick blocks inside the modal chooser, and
        // waiting here would deadlock.
        SwingUtilities.invokeLater(b::doClick);
        JFileChooser chooser = null;
        for (long end = System.currentTimeMillis() + 30000; chooser == null; Thread.sleep(50)) {
            assertTrue("нет диалога выбора файла", System.currentTimeMillis() < end);
            for (Window d : Window.getWindows()) {
                // A chooser dialog is recognised by a JFileChooser as its first content component.
                if (d instanceof JDialog && d.isShowing() && ((JDialog) d).getContentPane().getComponent(0) instanceof JFileChooser) {
                    chooser = (JFileChooser) ((JDialog) d).getContentPane().getComponent(0);
                }
            }
        }
        // Effectively final copy for the lambda.
        JFileChooser c = chooser;
        SwingUtilities.invokeAndWait(() -> {
            // The current directory is set first; templateIsChosenAndRestored expects it saved as
            // SBL_dir.
            c.setCurrentDirectory(files[0].getParentFile());
            // Multi-selection choosers get every file, others only the first.
            if (c.isMultiSelectionEnabled()) {
                c.setSelectedFiles(files);
            } else {
                c.setSelectedFile(files[0]);
            }
            // Closes the dialog and lets the button handler go on with the chosen files.
            c.approveSelection();
        });
        // The empty task runs only after the handler's queued work, so debug-mode results exist on
        // return.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void startCreatesIni() throws Exception {
        // Without the ini, start() must write one with empty keys.
        new File("ChromatAnalyzer.ini").delete();
        frmChromat w = start();
        assertEquals("BelreNix", w.getTitle());
        assertTrue(display(w).startsWith("BelreNix 2.0"));
        assertEquals("", ini().getProperty("SBL_file"));
        assertEquals("", ini().getProperty("ANN1"));
    }

    @Test
    public void templateIsChosenAndRestored() throws Exception {
        File sbl = write("fa.sbl", SBL);
        press(start(), "btnSelectSBL", sbl);
        assertEquals(sbl.toString(), ini().getProperty("SBL_file"));
        assertEquals(tmp.getRoot().toString(), ini().getProperty("SBL_dir"));
        // A second start() shows that the path is restored from the ini.
        assertEquals(sbl.toString(), ((JTextField) get(start(), "tSBL")).getText());
    }

    @Test
    public void networkIsChosenAndRestored() throws Exception {
        // Two inputs, weight 2 on input 1.
        File ann = net("one.ann", 2, 1, 2);
        press(start(), "AnnSelect1", ann);
        assertEquals(ann.toString(), ini().getProperty("ANN1"));
        assertEquals(ann.toString(), ((JLabel) get(start(), "FileAnn1")).getText());
    }

    // В обычном режиме (SwingWorker): таблица и график на каждый файл
    @Test
    public void findShablonFilterIons() throws Exception {
        File sbl = write("fa.sbl", SBL);
        File a = ms1("sample_A.ms1", "", 300, 150, 100, 50);
        File b = ms1("sample_B.ms1", "", 100, 300, 20, 200);
        frmChromat w = start();
        press(w, "btnSelectSBL", sbl);
        press(w, "btnFindShablonFilterIons", a, b);
        // Debug is off, so the job runs in the background; the display is polled up to 60 s for
        // the finish message.
        for (long end = System.currentTimeMillis() + 60000; !display(w).contains("Готово"); Thread.sleep(100)) {
            assertTrue("задача не закончилась", System.currentTimeMillis() < end);
        }
        for (File f : new File[]{a, b}) {
            // Output is named "#_picks_" plus the input name and placed in its folder.
            String[] rows = read(new File(tmp.getRoot(), "#_picks_" + f.getName() + ".tab")).split("\r\n");
            assertEquals("Code\tName\tArea%", rows[0]);
            // Header plus the four template rows; the Area% values must sum to 100 within 0.01.
            assertEquals(5, rows.length);
            double summ = 0;
            for (int i = 1; i < 5; i++) {
                // Row i must carry code i and the name from template row i.
                assertTrue(rows[i], rows[i].startsWith(i + "\t" + SBL.split("\r\n")[i].split("\t")[1] + "\t"));
                summ += Double.parseDouble(rows[i].split("\t")[2]);
            }
            assertEquals(100, summ, 0.01);
            assertEquals(900, ImageIO.read(new File(tmp.getRoot(), "#_picks_" + f.getName() + ".jpg")).getWidth());
        }
        String[] rowsA = read(new File(tmp.getRoot(), "#_picks_sample_A.ms1.tab")).split("\r\n");
        // Sample A has palmitic 300 against stearic 100, so row 1 must exceed row 3.
        assertTrue(Double.parseDouble(rowsA[1].split("\t")[2]) > Double.parseDouble(rowsA[3].split("\t")[2]));
        assertTrue(((JPanel) get(w, "panChart")).getComponent(0) instanceof ChartPanel);

        // Одинаковые строки дают одну площадь, из двух пиков берётся больший
        File c = ms1("sample_C.ms1", "", 100, 0, 300);
        // From here debug is on, so press returns only after the work and no polling is needed.
        debug(w);
        press(w, "btnSelectSBL", write("fa2.sbl", SBL2));
        press(w, "btnFindShablonFilterIons", c);
        String[] rowsC = read(new File(tmp.getRoot(), "#_picks_sample_C.ms1.tab")).split("\r\n");
        // The blank template line gives no row, so rows 1–4 hold codes 1, 3, 5, 6. Codes 1 and 5
        // are identical; the 4–16 window of code 6 holds palmitic 100 and stearic 300 and takes
        // stearic, equal to code 3.
        assertEquals(rowsC[1].split("\t")[2], rowsC[3].split("\t")[2]);
        assertEquals(rowsC[2].split("\t")[2], rowsC[4].split("\t")[2]);
    }

    // Площади по ионам с точностью 0.1: отношения A/B следуют количествам
    @Test
    public void findShablon1() throws Exception {
        File sbl = write("fa.sbl", SBL);
        // Inputs sit in subfolder d, so outputs must appear there and not in the root.
        File dir = tmp.newFolder("d");
        File a = ms1("d/sample_A.ms1", "", 300, 150, 100, 50);
        File b = ms1("d/sample_B.ms1", "", 100, 300, 20, 200);
        frmChromat w = start();
        debug(w);
        press(w, "btnSelectSBL", sbl);
        press(w, "btnFindShablons1", a, b);
        String[] rowsA = read(new File(dir, "#_picks_sample_A.ms1.tab")).split("\r\n");
        String[] rowsB = read(new File(dir, "#_picks_sample_B.ms1.tab")).split("\r\n");
        assertEquals("Code\tName\tArea", rowsA[0]);
        // Amount ratios A/B: 300/100, 150/300, 100/20, 50/200; the tolerance is 20% of each.
        double[] ratio = {3, 0.5, 5, 0.25};
        for (int i = 1; i < 5; i++) {
            double areaA = Double.parseDouble(rowsA[i].split("\t")[2]);
            double areaB = Double.parseDouble(rowsB[i].split("\t")[2]);
            assertTrue(rowsA[i], areaA > 0);
            assertEquals(rowsA[i] + " / " + rowsB[i], ratio[i - 1], areaA / areaB, ratio[i - 1] * 0.2);
        }

        // Из двух пиков в окне берётся больший
        File c = ms1("d/sample_C.ms1", "", 100, 0, 300);
        press(w, "btnSelectSBL", write("fa2.sbl", SBL2));
        press(w, "btnFindShablons1", c);
        String[] rowsC = read(new File(dir, "#_picks_sample_C.ms1.tab")).split("\r\n");
        // Code 6 (row 4) must equal stearic (row 2), the larger peak in its window.
        assertEquals(rowsC[2].split("\t")[2], rowsC[4].split("\t")[2]);
    }

    @Test
    public void unionTab() throws Exception {
        File a = write("#_picks_a.tab", "Code\tName\tArea\r\n1\tПальмитиновая\t10\r\n2\tЛинолевая\t20\r\n");
        File b = write("#_picks_b.tab", "Code\tName\tArea\r\n2\tЛинолевая\t5\r\n3\tСтеариновая\t7\r\n");
        press(start(), "btnUnionTab", a, b);
        // Columns are named from the files without "#_picks_" and ".tab"; a missing code gets 0.0,
        // each row ends with a tab, and a blank line closes the table.
        assertEquals("\t\ta\tb\t\r\n1\tПальмитиновая\t10.0\t0.0\t\r\n2\tЛинолевая\t20.0\t5.0\t\r\n3\tСтеариновая\t0.0\t7.0\t\r\n\r\n",
                read(new File(tmp.getRoot(), "!!_List_Picks.tab")));
    }

    @Test
    public void shennon() throws Exception {
        File run = ms1("run.ms1", "", 100, 100, 100, 100);
        // Only a header and no scans, so no peaks can be found.
        File empty = write("empty.ms1", "H\tExtractor\tnone\n");
        frmChromat w = start();
        debug(w);
        press(w, "btnShennon", run, empty);
        // Commas become dots, so the check holds where decimals print with a comma.
        String out = display(w).replace(',', '.');
        // четыре равных пика ЖК: индекс Шеннона ln 4, насыщенных столько же, сколько ненасыщенных
        assertTrue(out, out.contains("\nrun.ms1\t4\t4\t1.4\t1\n"));
        assertTrue(out, out.contains("\nERROR: no pics in empty.ms1\n"));
    }

    // Выход сети зависит от иона 79 скана 0 (вход 1)
    @Test
    public void ann1() throws Exception {
        // a differs from b only by ion 79 at 1000 in scan 0.
        File a = ms1("a.ms1", "79 1000\n", 300, 150, 100, 50);
        File b = ms1("b.ms1", "", 300, 150, 100, 50);
        frmChromat w = start();
        debug(w);
        press(w, "AnnSelect1", net("one.ann", 2, 1, 2));
        press(w, "btnANN1", a, b);
        String out = display(w).replace(',', '.');
        // b prints 50, the sigmoid of zero times 100, so its input 1 is zero; a's extra ion raises
        // the output to 89.
        assertTrue(out, out.contains("V.cholerae\tФайл\n89\ta.ms1\n50\tb.ms1\n"));

        // Ошибка фоновой задачи (файл сети не читается) выводится, полоска убирается
        JCheckBox chk = get(w, "chkDebug");
        // Debug off sends the next run through the background task, so its error path is
        // exercised.
        SwingUtilities.invokeAndWait(() -> chk.setSelected(false));
        // Plain text, not a saved network, so loading it fails.
        press(w, "AnnSelect1", write("bad.ann", "не сеть"));
        press(w, "btnANN1", a);
        for (long end = System.currentTimeMillis() + 30000; !display(w).contains("ERROR"); Thread.sleep(100)) {
            assertTrue("ошибка не выведена", System.currentTimeMillis() < end);
        }
        // The progress bar must be hidden again after the failure.
        assertFalse(((JProgressBar) get(w, "PB")).isVisible());
    }

    // Столбец 3 делится на максимум: выход = sigmoid(4 * Area[0] / max)
    @Test
    public void ann2Tab() throws Exception {
        // a's first area is a quarter of its maximum, b's is the maximum itself, so b must score
        // higher.
        File a = write("a.tab", "Code\tName\tArea\r\n1\tА\t10\r\n2\tБ\t20\r\n3\tВ\t40\r\n");
        File b = write("b.tab", "Code\tName\tArea\r\n1\tА\t40\r\n2\tБ\t20\r\n3\tВ\t10\r\n");
        frmChromat w = start();
        debug(w);
        press(w, "AnnSelect2", net("two.ann", 3, 0, 4));
        press(w, "btnAnn2_tab", a, b);
        String out = display(w).replace(',', '.');
        // The file name is printed without its .tab extension.
        assertTrue(out, out.contains("V.cholerae\tФайл\n74\ta\n99\tb\n"));
    }
}
