/*
 * Batch-analyses chromatography runs chosen in file dialogs. Each .ms1 scan list becomes one entry
 * per scan: a retention time, a total intensity, and a 1001-slot intensity array indexed by
 * rounded m/z. Peaks are found on a smoothed slope of that trace and their areas measured. The
 * areas are then matched to template rows, turned into a Shannon index over selected peaks, or
 * flattened and fed to a stored Encog network, with .tab tables handled the same way for the
 * second network. Settings live in the static props object, which is reloaded from and saved to
 * ChromatAnalyzer.ini around each dialog. Jobs print through sms into the text pane and write
 * CP1251 tab files beside their inputs.
 */
package belrenix;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.encog.neural.networks.BasicNetwork;
import org.encog.persist.EncogDirectoryPersistence;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * A single window, created by main. Every job method uses the same Display, PB and static props,
 * whether its button handler ran it on the event thread or in a SwingWorker.
 */
public class frmChromat extends javax.swing.JFrame {

    /**
     * Static, so every method and frame shares it. Properties.load adds or replaces keys without
     * clearing, so keys set in memory survive a reload.
     */
    static Properties props = new Properties();
    double PercentOtseva;
    /**
     * Reference spectra indexed by integer m/z, with baseName kept in parallel;
     * IdentifyPicsFiles_MS reads entry iB of both and takes the name from baseName element 0, so
     * both lists must be filled in the same order first.
     */
    ArrayList<int[]> iBase;
    ArrayList<String[]> baseName;
    int MinHeight = 0;
    /**
     * Percent threshold for a named match; IdentifyPicsFiles_MS sets it back to 80 on every call.
     */
    int MinPercent = 80;
    ArrayList<String> RezPicks;
    double[] PicksTime;
    double[] dotBase;

    public frmChromat() {
        // Widgets must exist before the settings are loaded, because the loaded values are written
        // straight into tSBL and the two network labels.
        initComponents();
        try {
            LoadProp();
            tSBL.setText(props.getProperty("SBL_file"));

            try{
                // getProperty returns null for a missing key, so length() throws and the empty
                // catch keeps the default label; a stored value of one character or less also
                // keeps it.
                if (props.getProperty("ANN1").length()>1) FileAnn1.setText(props.getProperty("ANN1"));
            } catch (Exception e1){}
             try{           
                if (props.getProperty("ANN2").length()>1) FileAnn2.setText(props.getProperty("ANN2"));
            } catch (Exception e1){}

        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private double FindVitamin(String filename, String Ions, double Start, double End, double MinArea) throws IOException {
        // The pipeline is: parse the file keeping only the listed ions, rescale each scan, then
        // search peaks with threshold 1 inside the Start..End window. Ions is a comma-separated
        // list of decimal m/z values, each matched to within 0.1.
        ArrayList<ms> msTMP = ParseMS(filename, Ions);
        msTMP = CheckIonsPicks2(msTMP);
        ArrayList<PeakRez> picksTMP = SearchMS(msTMP, 1, Start, End, MinArea);
        // Stays 0 when no peak passes MinArea and the window, so callers get 0 for "not found".
        double MaxArea = 0;
        for (int i = 0; i < picksTMP.size(); i++) {
            if (picksTMP.get(i).area > MaxArea) {
                MaxArea = picksTMP.get(i).area;
            }
        }
        // Both lists are local and re-created on every call; clearing them just drops the scan
        // arrays early.
        msTMP.clear();
        picksTMP.clear();
        return MaxArea;
    }

    private ArrayList<PeakRez> SearchMS(ArrayList<ms> MS) throws IOException {
        // Threshold 0 makes SearchMS derive it from the trace; the time window is 0 to 28 and the
        // minimum area is 10.
        return SearchMS(MS, 0, 0, 28, 10);
    }

    private ArrayList<PeakRez> SearchMS(ArrayList<ms> MS, double porog, double START, double END, double MinArea) throws IOException {
        // Удаляем первый и последний пик в полном потоке 
        MS.get(0).value = MS.get(1).value;
        // This writes into the caller's list, and so does the apex raise further down, so callers
        // that reuse MS see changed values. A list with fewer than two scans throws here.
        MS.get(MS.size() - 1).value = MS.get(MS.size() - 2).value;


        // Starts very high so the first real value replaces it; min_value is the floor used for
        // the automatic threshold.
        double min_value = 99999999;
        double max_value = 99999999;
        double summ = 0;
        double sred_value = 0;
        for (int i = 0; i < MS.size(); i++) {
            summ += MS.get(i).value;
            if (MS.get(i).value < min_value) {
                min_value = MS.get(i).value;
            }
            if (MS.get(i).value > max_value) {
                max_value = MS.get(i).value;
            }
        }

        sred_value = summ / MS.size();
        // Порог не задан -- вычисляем по текущему потоку
        if (porog == 0) {
            // With a mean of 4000 and a minimum of 0 the threshold is 100; with a mean of 500 it
            // is 12.5, and porog_ident is then raised to the floor of 20.
            porog = (sred_value - min_value) / 40;
        }

        //  Порог идентификации пика (если наклон больше, то добавляем пик)
        double porog_ident = porog > 20 ? porog : 20;


        // Разбиваем на пики
        ArrayList<PeakRez> result_pick = new ArrayList<>();
        // Indexes of the current peak's start, end and apex; they are not reset between peaks, so
        // a failed boundary search keeps the previous peak's value.
        int start = 0, end = 0, pick = 0;


        //   dxdx = (X(I + 2) + X(I + 1) - X(I - 1) - X(I - 2)) / 2
        double[] slope = new double[MS.size()];
        // Slope is the mean of the next two points minus the mean of the previous two: for values
        // 10, 20, x, 40, 60 it is 50 - 15 = 35. Only scans 10 to size-11 get a slope; the rest
        // stay 0, so peaks never sit within 10 scans of either end.
        for (int i = 10; i < MS.size() - 10; i++) {
            slope[i] = ((MS.get(i + 2).value + MS.get(i + 1).value) / 2 - (MS.get(i - 1).value + MS.get(i - 2).value) / 2);
        }
        // Smoothing runs in place, so slope[i-1] has already been smoothed when it is used; the
        // result is a running filter rather than a plain three-point mean.
        for (int i = 10; i < slope.length - 10; i++) {
            slope[i] = (slope[i - 1] + slope[i] + slope[i + 1]) / 3;
        }

        String[] local_max = new String[MS.size()];
        for (int i = 0; i < local_max.length; i++) {
            local_max[i] = "";
        }


        // A candidate must be at least as high as every scan from i-4 to i+3; the upper bound is
        // exclusive, so i+4 is not compared. Equal neighbours pass, so a flat top can yield more
        // than one candidate.
        for (int i = 10; i < local_max.length - 10; i++) {
            boolean max = true;
            for (int ii = i - 4; ii < i + 4; ii++) {
                if (i != ii) {
                    if (MS.get(i).value < MS.get(ii).value) {
                        max = false;
                    }

                }
            }
            // A peak needs a rise above porog_ident at one of the two scans before it and a fall
            // below -porog_ident at one of the two after. With porog_ident 20, slopes of 35 before
            // and -40 after qualify.
            if (max && (slope[i - 2] > porog_ident || slope[i - 1] > porog_ident) && (slope[i + 1] < -1 * porog_ident || slope[i + 2] < -1 * porog_ident)) {
                local_max[i] = "pick";
                pick = i;

                PeakRez tmpPick = new PeakRez();
                // Both time fields hold the apex time; height is the apex value truncated to an
                // int.
                tmpPick.time = MS.get(i).time;
                tmpPick.time2 = MS.get(i).time;
                tmpPick.height = (int) MS.get(i).value;

                // Ищем начало пика
                for (int ii = i - 1; ii > 0; ii--) {
                    // Walks left until two consecutive slopes drop below the threshold, or stops
                    // at scan 10, where slopes begin. The recorded start index is one scan further
                    // left than the scan whose time is stored.
                    if (ii == 10 || (slope[ii] < porog_ident && slope[ii - 1] < porog_ident)) {
                        local_max[ii - 1] = "start";
                        start = ii - 1;
                        tmpPick.start = MS.get(ii).time;
                        break;
                    }
                }

                // Ищем конец пика
                for (int ii = i + 1; ii < MS.size() - 10; ii++) {
                    // Walks right until two consecutive slopes rise above -porog_ident. If none
                    // does before size-10, tmpPick.end keeps its default and end keeps its old
                    // value.
                    if (slope[ii] > -1 * porog_ident && slope[ii + 1] > -1 * porog_ident) {
                        local_max[ii + 1] = "end";
                        end = ii + 1;
                        tmpPick.end = MS.get(ii).time;
                        break;
                    }
                }

                // Поиск пика на вершине пика (на всякий случай)



                for (int ii = start; ii <= end; ii++) {
                    // Raises the apex value to the largest value between start and end. This
                    // changes the shared list, so later candidates and later callers see the
                    // raised value.
                    if (MS.get(ii).value > MS.get(pick).value) {
                        MS.get(pick).value = MS.get(ii).value;
                    }
                }


                // Границы пика по наибольшему перепаду соседних значений
                double DivLeftMax = 0, DivRightMax = 0;
                int DivLeft = 0, DivRight = 0;
                // Up to 20 scans each side, the edge is the point with the largest ratio to its
                // outer neighbour, which is the steepest step. Values 100 then 400 give a ratio of
                // 4. A zero neighbour gives Infinity, which wins, and 0/0 gives NaN, which never
                // wins. If no ratio is positive, the edge index stays 0.
                for (int offset = 0; offset < 20; offset++) {
                    if (i - offset > 0) {
                        // The guard keeps i - offset - 1 at zero or above.
                        if ((MS.get(i - offset).value / MS.get(i - offset - 1).value) > DivLeftMax)
                        {
                            DivLeftMax = MS.get(i - offset).value / MS.get(i - offset - 1).value;
                            DivLeft = i - offset;
                        }
                    }
                    // The guard keeps i + offset + 1 inside the list.
                    if (i + offset < MS.size() - 2) {
                        if ((MS.get(i + offset).value / MS.get(i + offset + 1).value) > DivRightMax)
                        {
                            DivRightMax = MS.get(i + offset).value / MS.get(i + offset + 1).value;
                            DivRight = i + offset;
                        }
                    }
                }

                // Локальные минимумы слева и справа от пика для определения фона
                double LocalMinLeft = 999999999.9, LocalMinRight = 999999999.9;
                // The lowest values within 15 scans each side set the baseline. They also
                // overwrite start and end, so the apex raise above used the slope-based bounds but
                // later code sees these.
                for (int offset = 0; offset < 15; offset++) {
                    if (i - offset > 0) {
                        if (MS.get(i - offset).value < LocalMinLeft) {
                            LocalMinLeft = MS.get(i - offset).value;
                            start = i - offset;
                        }
                    }

                    if (i + offset < MS.size() - 1) {
                        if (MS.get(i + offset).value < LocalMinRight) {
                            LocalMinRight = MS.get(i + offset).value;
                            end = i + offset;
                        }
                    }

                }
                // The baseline is the mean of the two minima: 100 on the left and 300 on the right
                // give 200.
                double fon = (LocalMinLeft + LocalMinRight) / 2;


                // Площадь пика
                double area = 0;
                // Sums the height above baseline over the steepest-step edges. Points below the
                // baseline count as negative.
                for (int ii = DivLeft; ii <= DivRight; ii++) {
                    area += MS.get(ii).value - fon;
                }

                // Dividing by the threshold scales the area. Five scans each 300 above baseline
                // give 1500, which stays 1500 with threshold 1 and becomes 15 with threshold 100.
                // A flat trace gives a derived threshold of 0, and the area becomes infinite or
                // NaN.
                area = (area / porog);


                // MinArea is compared after scaling, and the time window is inclusive at both
                // ends.
                if (area > MinArea && tmpPick.time >= START && tmpPick.time <= END) {
                    tmpPick.area = area;
                    // The clone lets the normalisation below change the peak's ions without
                    // touching the scan's array.
                    tmpPick.ions = MS.get(i).ions.clone();


                    // Нормируем ионы к 999
                    double maxv = 0;
                    // The largest ion becomes 999: ions of 50 and 200 become 249.75 and 999. An
                    // all-zero spectrum stays all zero.
                    for (int q = 0; q < tmpPick.ions.length; q++) {
                        if (tmpPick.ions[q] > maxv) {
                            maxv = tmpPick.ions[q];
                        }
                    }
                    for (int q = 0; q < tmpPick.ions.length; q++) {
                        if (maxv > 0) {
                            tmpPick.ions[q] = (999 * tmpPick.ions[q] / maxv);
                        }
                    }

                    result_pick.add(tmpPick);

                }
            }
        }

        return result_pick;

    }

//================================================  Нейронная сеть 1 (.ms1)

    private double[] MakeANNArray1(ArrayList<ms> MS, int[] ions) {
        // Flattens scan by scan, in the order of the given ion list, dividing each intensity by
        // 1000. With 3 ions, scan 1's third ion goes to index 1*3+2 = 5. Each ion index must be
        // below 1001.
        double[] ann = new double[MS.size() * ions.length];
        for (int i = 0; i < MS.size(); i++) {
            for (int ii = 0; ii < ions.length; ii++) {
                ann[i * ions.length + ii] = MS.get(i).ions[ions[ii]] / 1000;
            }
        }
        return ann;
    }

    private void ANN1() throws IOException {
        // The 30-entry list times 4500 scans gives 135000 network inputs. Each selected file is
        // parsed without an ion filter, flattened, padded or cut to that length, and scored by the
        // network loaded from the ANN1 setting.
        int ions[] = {74, 79, 103, 108, 150, 98, 103, 109, 110, 111, 149, 171, 187, 211, 227, 241, 255, 256, 269, 298, 311, 313, 320, 326, 339, 341, 348, 354, 382, 410};
        int MS_count = 4500;
        int in_len = ions.length * MS_count;

        Display.setText("");
        LoadProp(); // Загружаем настройки
        JFileChooser dialog = new JFileChooser(); // создаем диалог
        dialog.setMultiSelectionEnabled(true); // даем множественный выбор
        // A missing MS1_dir key gives null here; after LoadProp has written defaults it is an
        // empty string.
        dialog.setCurrentDirectory(new File(props.getProperty("MS1_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("MS1_files", "MS1", "ms1");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = dialog.getSelectedFiles(); // Выбираем файлы
        // Stores the directory the user ended in, so the next dialog of any job using MS1_dir
        // opens there.
        props.setProperty("MS1_dir", dialog.getCurrentDirectory().toString()); // ДИРЕКТОРИЯ
        SaveProp(); // Запоминаем

        DecimalFormat F = new DecimalFormat("###,###,###");
        DecimalFormat myTm1 = new DecimalFormat("##.#");
        DecimalFormat myTm2 = new DecimalFormat("##.##");
        DecimalFormat myTm3 = new DecimalFormat("##.###");


        // Запускаем полоску
        PB.setMinimum(0);
        PB.setValue(0);
        PB.setMaximum(files.length);
        PB.setVisible(true);

        
        // The network is loaded once and reused for every file; a missing or unreadable ANN1 path
        // fails before any file is processed.
        BasicNetwork network = (BasicNetwork) EncogDirectoryPersistence.loadObject(new File(props.getProperty("ANN1")));

        sms("V.cholerae\tФайл");
        for (int iFile = 0; iFile < files.length; iFile++) {

            // mMSPFileName does not strip .ms1, so "run 1.ms1" is shown as "run_1.ms1".
            String Title = mMSPFileName(mTNR(files[iFile].getName()));



            ArrayList<ms> MS = ParseMS(files[iFile].toString());
            double[] in_tmp = MakeANNArray1(MS, ions);
            double[] in = new double[in_len];
            // A length mismatch is only printed to the console; processing continues with the
            // padded or cut array.
            if (in_tmp.length != in_len) {
                System.out.println("Error " + Title + "размер " + in_tmp.length + " вместо " + in_len);
            }

            // 4000 scans give 120000 values, so the last 15000 inputs stay 0; 5000 scans give
            // 150000, and the extra values are dropped.
            int size = Math.min(in_tmp.length, in_len);
            for (int index = 0; index < size; index++) {
                in[index] = in_tmp[index];
            }

            double[] result = new double[1];
            network.compute(in, result);

            // The first output is rounded away from zero to two decimals and then shown as a
            // percent: 0.8712 becomes 0.88, which prints as 88.
            double rez1 = new BigDecimal(result[0]).setScale(2, RoundingMode.UP).doubleValue() * 100;

            sms(myTm1.format(rez1) + "\t" + Title);
        }
        
        


        sms("");
        // Lines marked important print even when output is switched off, so the "Готово" marker
        // always appears.
        sms("", true);
        sms("Готово", true);
        sms("", true);
        PB.setVisible(false);

    }


    //================================================  Нейронная сеть 2 (TAB)
    private void ANN2_tab() throws IOException {
        // The tab variant reads each table, skips its header, and takes the third column as one
        // input per row; an empty cell counts as 0. It scales the values by their maximum and
        // scores them with the network from the ANN2 setting. The ion list and in_len are not used
        // to size the input.
        int ions[] = {74, 79, 103, 108, 150};
        int MS_count = 4531;
        int in_len = ions.length * MS_count;

        Display.setText("");
        LoadProp(); // Загружаем настройки
        JFileChooser dialog = new JFileChooser(); // создаем диалог
        dialog.setMultiSelectionEnabled(true); // даем множественный выбор
        dialog.setCurrentDirectory(new File(props.getProperty("tab_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("tab_files", "TAB", "tab");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = dialog.getSelectedFiles(); // Выбираем файлы
        props.setProperty("tab_dir", dialog.getCurrentDirectory().toString()); // ДИРЕКТОРИЯ
        SaveProp(); // Запоминаем

        DecimalFormat F = new DecimalFormat("###,###,###");
        DecimalFormat myTm1 = new DecimalFormat("##.#");
        DecimalFormat myTm2 = new DecimalFormat("##.##");
        DecimalFormat myTm3 = new DecimalFormat("##.###");


        // Запускаем полоску
        PB.setMinimum(0);
        PB.setValue(0);
        PB.setMaximum(files.length);
        PB.setVisible(true);

        
        // This network is loaded once per run, so its input count must equal the row count of
        // every file chosen.
        BasicNetwork network = (BasicNetwork) EncogDirectoryPersistence.loadObject(new File(props.getProperty("ANN2")));

        sms("V.cholerae\tФайл");
        for (int iFile = 0; iFile < files.length; iFile++) {

            String Title = mMSPFileName(mTNR(files[iFile].getName()));
            // The array has one row per line of the file, and the rows after the data stay null,
            // so trailing rows become 0 inputs too.
            String[][] sin = csvReadString(files[iFile].toString(), "\t", 1);
            int acids_len = sin.length;
            double[] in = new double[acids_len];
            for (int ii = 0; ii < acids_len; ii++) {
                // csvReadString leaves empty cells null, and a null cell becomes 0.0 here.
                if (sin[ii][2] == null) {
                    in[ii] = 0.0;
                } else {
                    in[ii] = Double.parseDouble(sin[ii][2]);
                }
            }


            // Находим максимум
            double max = -99999;
            // Starting from -99999 lets negative values set the maximum too.
            for (int ii = 0; ii < acids_len; ii++) {
                if (in[ii] > max) {
                    max = in[ii];
                }
            }


            // А теперь делим на макс
            for (int ii = 0; ii < acids_len; ii++) {
                // Values 2, 5 and 10 become 0.2, 0.5 and 1. A maximum of 0 makes every input NaN
                // or infinite.
                in[ii] = in[ii] / max;
            }



            double[] result = new double[1];
            network.compute(in, result);
            double rez1 = new BigDecimal(result[0]).setScale(2, RoundingMode.UP).doubleValue() * 100;
            sms(myTm1.format(rez1) + "\t" + Title);

        }

        sms("");
        sms("", true);
        sms("Готово", true);
        sms("", true);
        PB.setVisible(false);

    }

    /**
     * Splits a whole file into a grid of strings, shifted up by FirstLine rows. Empty cells stay
     * null, and commas become dots so that decimal commas parse.
     */
    public static String[][] csvReadString(String fileLocation, String RAZDEL, int FirstLine) throws FileNotFoundException, IOException {

        File file = new File(fileLocation);
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        // The whole file is read as bytes and decoded with the platform charset, unlike
        // ReadFileArray, which uses CP1251.
        int length = (int) file.length();
        byte[] contents = new byte[length];
        bis.read(contents);
        String tmp_text = new String(contents);

        String[] lines;
        String[] cells;
        lines = tmp_text.split("\n");
        // The column count comes from the first line. A later line with fewer cells throws when
        // its missing cells are read.
        cells = lines[0].split(RAZDEL);

        int cols = cells.length;
        int rows = lines.length;
        String data[][] = new String[rows][cols];
        // Row FirstLine goes to row 0, so the last FirstLine rows of the result stay null.
        for (int i = FirstLine; i < rows; i++) {
            cells = lines[i].split(RAZDEL);
            for (int ii = 0; ii < cols; ii++) {
                String tmp = mTNR(cells[ii]);
                // mTNR first removes the carriage return left by CRLF endings.
                tmp = tmp.replaceAll(",", ".");
                if (tmp.length() > 0) {
                    data[i - FirstLine][ii] = tmp;
                }
            }

        }

        bis.close();
        fis.close();

        return data;
    }

    //================================================  Расчитать индекс Шеннона пикам в ЖК
    private void Shennon() throws IOException {
        // For each chosen .ms1 file, finds every peak with the default search, picks fatty-acid
        // peaks by their ion pattern, and reports the Shannon index of their area shares. It also
        // reports the ratio of saturated to unsaturated area, with a progress step per file.
        Display.setText("");
        LoadProp(); // Загружаем настройки

        JFileChooser dialog = new JFileChooser(); // создаем диалог
        dialog.setMultiSelectionEnabled(true); // даем множественный выбор
        dialog.setCurrentDirectory(new File(props.getProperty("MS1_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("MS1_files", "MS1", "ms1");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = dialog.getSelectedFiles(); // Выбираем файлы
        props.setProperty("MS1_dir", dialog.getCurrentDirectory().toString()); // ДИРЕКТОРИЯ
        SaveProp(); // Запоминаем

        DecimalFormat F = new DecimalFormat("###,###,###");
        DecimalFormat myTm1 = new DecimalFormat("##.#");
        DecimalFormat myTm0 = new DecimalFormat("##");
        DecimalFormat myTm2 = new DecimalFormat("##.##");
        DecimalFormat myTm3 = new DecimalFormat("##.###");


        // Запускаем полоску
        PB.setMinimum(0);
        PB.setValue(0);
        PB.setMaximum(files.length);
        PB.setVisible(true);

        sms("Файл\tПиков всего\tПиков ЖК\tИндекс Шеннона\tИндекс предельности");
        for (int iFile = 0; iFile < files.length; iFile++) {

            String Title = mMSPFileName(mTNR(files[iFile].getName()));


            // Найдем все пики на хроматограмме
            ArrayList<ms> MS = ParseMS(files[iFile].toString());
            // ParseMS returns an empty list when the file has no scan separators.
            if (MS.size() == 0) {
                sms("ERROR: no pics in " + Title);
            } else {
                // Ions in these peaks are already scaled so that the strongest is 999, so the
                // thresholds below use that 0 to 999 scale.
                ArrayList<PeakRez> ish_picks = SearchMS(MS);
                ArrayList<PeakRez> picks_fa = new ArrayList<>();
                ArrayList<PeakRez> picks_fa_sat = new ArrayList<>();
                double summ_area_sat = 0;
                ArrayList<PeakRez> picks_fa_nonsa = new ArrayList<>();
                double summ_area_nonsa = 0;

                //==== Выбираем пики жирных кислот =======================================


                for (int i = 0; i < ish_picks.size(); i++) {
                    // A peak is kept if channels 79 and 67 both exceed 150, or if 74 exceeds 600
                    // and 87 exceeds 150.
                    if ((ish_picks.get(i).ions[79] > 150 && ish_picks.get(i).ions[67] > 150) ||
                            (ish_picks.get(i).ions[74] > 600 && ish_picks.get(i).ions[87] > 150)) picks_fa.add(ish_picks.get(i));




                    // Насыщеные ...
                    String rezFA = "";

                    // The saturated test is separate from the selection above. For example, 74=500
                    // and 87=900 sum to 1400 and count as saturated with 79 and 67 at 0, even
                    // though 74 is not above 600.
                    if ((ish_picks.get(i).ions[74] + ish_picks.get(i).ions[87]) > 1300 && (ish_picks.get(i).ions[79] + ish_picks.get(i).ions[67]) < (ish_picks.get(i).ions[74] + ish_picks.get(i).ions[87])) {
                        picks_fa_sat.add(ish_picks.get(i));
                        summ_area_sat += ish_picks.get(i).area;
                        rezFA = "sat";
                    }

                    // Ненасыщенные
                    if (((ish_picks.get(i).ions[79] + ish_picks.get(i).ions[67] + ish_picks.get(i).ions[91]) > 1300) && (ish_picks.get(i).ions[79] + ish_picks.get(i).ions[67]) > (ish_picks.get(i).ions[74] + ish_picks.get(i).ions[87])) {
                        // A peak is unsaturated when 79+67+91 exceeds 1300 and 79+67 outweighs
                        // 74+87. The two tests are exclusive because their comparisons are
                        // opposite.
                        picks_fa_nonsa.add(ish_picks.get(i));
                        summ_area_nonsa += ish_picks.get(i).area;
                        rezFA = "NonSat";
                    }


                }


                //Расчитываем индекс Шеннона
                double[] pick_area = new double[picks_fa.size()];
                double summ_area = 0;

                // Подсчитываем общую площадь
                for (int i = 0; i < picks_fa.size(); i++) {
                    summ_area += picks_fa.get(i).area;
                }

                // Переводим площади в доли от общей
                double summ_percent = 0; //Контрольная сумма (должна быть 1)
                for (int i = 0; i < picks_fa.size(); i++) {
                    // Each area becomes its share of the total, so all shares add up to 1 when at
                    // least one peak is selected.
                    pick_area[i] = picks_fa.get(i).area / summ_area;
                    summ_percent += pick_area[i];
                }


                double Shennon = 0;
                for (int i = 0; i < picks_fa.size(); i++) {
                    // H = -Σ p·ln p. Areas of 1 and 3 give shares 0.25 and 0.75 and H ≈ 0.56; a
                    // single peak gives 0. With no peaks, H stays 0.
                    Shennon +=pick_area[i]*Math.log(pick_area[i]);
                }

                Shennon = -1 * Shennon;
                

                // No unsaturated area gives Infinity, which prints as ">10000". When both sums are
                // 0 the result is NaN, which fails the comparison and goes to the formatter.
                double KoefSat = (summ_area_sat / summ_area_nonsa);
                String sKoef="";
                // A ratio of 2.6 is printed as 3 by the pattern with no decimals.
                if (KoefSat>10000) sKoef=">10000";  else        sKoef = myTm0.format(KoefSat);

                sms(Title + "\t" + ish_picks.size() + "\t" + picks_fa.size() + "\t" + myTm1.format(Shennon) + "\t" + sKoef);
                // Set after each file, so the bar ends one step short of its maximum before it is
                // hidden.
                PB.setValue(iFile);

            }
        }

        sms("");
        sms("", true);
        sms("Готово", true);
        sms("", true);
        PB.setVisible(false);


    }


    /**
     * For every peak with ions and a positive area, scores each reference in iBase, keeps the
     * best, and names the peak when the score reaches MinPercent. The result line is printed and
     * the same list is returned with Name and percent filled in.
     */
    private ArrayList<PeakRez> IdentifyPicsFiles_MS(ArrayList<PeakRez> inn) throws IOException {

// Функция идентификации пиков по базе
// Пики находятся в inn
// В базе находится массив с "опорными пиками", интенсивность по всем ионам (999)
// То-есть, получаем массив интенсивности определенного пика, 
// ищем в базе РО, определяем процент совпадения

        MinPercent = 80;
        DecimalFormat myTm2 = new DecimalFormat("##.##");
        DecimalFormat myTm3 = new DecimalFormat("##.###");



        // The maximum is one more than the peak count, and the value is set per peak starting at
        // 0.
        PB.setMaximum(inn.size() + 1);
        PB.setMinimum(0);
        PB.setValue(0);
        PB.setVisible(true);



        //==== Идентифицируем пики  ==============================================

        for (int iIN = 0; iIN < inn.size(); iIN++) {

            // находим последний i, который >0 (максимальная масса)
            int ions_max = 0;
            // ions_max is the highest m/z with positive intensity. Comparison stops there, so
            // reference intensities above it are ignored.
            if (inn.get(iIN).ions != null) {
                for (int i = 0; i < inn.get(iIN).ions.length; i++) {
                    if (inn.get(iIN).ions[i] > 0) {
                        ions_max = i;
                    }
                }
            }



            // Peaks without ions or with zero area print nothing and keep their previous Name and
            // percent.
            if (inn.get(iIN).ions != null && inn.get(iIN).area > 0) {

                double ERs=0;
                // The peak total starts at m/z 50, while the numerator and the reference total
                // start at 0.
                for (int i=50; i< inn.get(iIN).ions.length; i++) {
                ERs+=inn.get(iIN).ions[i];
                }


                int NumPick = -1;
                double best_val = 0; //Лучшее полученное значение
                for (int iB = 0; iB < iBase.size(); iB++) {
                    int[] base_pick = iBase.get(iB);

                    double top = 0;
                    double ERo = 0;
                    for (int i=0; i<= ions_max; i++) {
                        // Each term is the geometric mean of the two intensities. A reference
                        // array shorter than ions_max + 1 throws.
                        top += Math.pow(inn.get(iIN).ions[i] * base_pick[i], 0.5) ;
                        ERo += base_pick[i];
                    }

                    // The score is Σ√(a·b) / √(Σa·Σb). With the peak at m/z 60=999 and 70=400 and
                    // a reference of 60=999 only, the score is 999/√(1399·999) ≈ 0.845, or 84.5%.
                    // An identical reference gives 1.
                    double RSIM = top / (Math.pow(ERs * ERo, 0.5));


 
                            // Strictly greater, so on a tie the earlier reference wins. NumPick
                            // stays -1 only while best_val is 0, which cannot pass a positive
                            // MinPercent.
                            if (RSIM > best_val) {
                                best_val = RSIM;
                            NumPick = iB;
                    }



                }


                // MinPercent is a percent, so a score of 0.845 passes the default 80.
                if ((best_val * 100) >= MinPercent) {

                    inn.get(iIN).percent = best_val * 100;
                    inn.get(iIN).Name = baseName.get(NumPick)[0];

                    sms(myTm3.format(inn.get(iIN).time) + "\t" + (int) inn.get(iIN).area + "\t" + myTm2.format(inn.get(iIN).percent) + "\t" + inn.get(iIN).Name + "\t" + inn.get(iIN).SuperIonsString);

                } else {

                    // Below the threshold the peak is cleared and printed as not identified, with
                    // an empty percent column.
                    inn.get(iIN).percent = 0;
                    inn.get(iIN).Name = "";
                    sms(myTm3.format(inn.get(iIN).time) + "\t" + (int) inn.get(iIN).area + "\t" + "" + "\tНе идентифицировано" + "\t" + inn.get(iIN).SuperIonsString);
                }
            }


            PB.setValue(iIN);
        }
        PB.setVisible(false);


        return inn;

    }

    //================================================  Поиск по шаблону с отсечкой по условиям
    private void MS_FindShablonFilterIons() throws IOException {



        // Parses each chosen .ms1 file once and draws and saves its chart. For every template row
        // it filters the scans to that row's ions, takes the largest peak inside the row's time
        // window, and reports each row's share of the summed areas. The result goes to the screen
        // and to a per-file tab file.
        Display.setText("");
        String sDirSeparator = System.getProperty("file.separator");

        LoadProp(); // Загружаем настройки

        JFileChooser dialog = new JFileChooser(); // создаем диалог
        dialog.setMultiSelectionEnabled(true); // даем множественный выбор
        dialog.setCurrentDirectory(new File(props.getProperty("MS1_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("MS1_files", "MS1", "ms1");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = dialog.getSelectedFiles(); // Выбираем файлы
        props.setProperty("MS1_dir", dialog.getCurrentDirectory().toString()); // ДИРЕКТОРИЯ
        SaveProp(); // Запоминаем

        // The template path is read from the text field when the job starts, so a path typed by
        // hand is used as well as one chosen in the dialog.
        File SBL_FILE = new File(tSBL.getText());
        String[][] sbl = ReadFileArray(SBL_FILE, "\t");
        sms("Файл шаблона: " + tSBL.getText());
        sms("В шаблоне " + (sbl.length - 1) + " строк");
        sms("");

        DecimalFormat F = new DecimalFormat("###,###,###");
        DecimalFormat myTm2 = new DecimalFormat("##.##");
        DecimalFormat myTm3 = new DecimalFormat("##.###");


        // Запускаем полоску
        PB.setMinimum(0);
        PB.setValue(0);
        PB.setMaximum(files.length);
        PB.setVisible(true);

        for (int iFile = 0; iFile < files.length; iFile++) {

            String Title = mMSPFileName(mTNR(files[iFile].getName()));

            // Outputs go to the chosen directory: "run 1.ms1" gives "#_picks_run_1.ms1.tab" and
            // the matching .jpg.
            String rezfilename = props.getProperty("MS1_dir") + sDirSeparator + "#_picks_" + Title + ".tab";
            String jpgfilename = props.getProperty("MS1_dir") + sDirSeparator + "#_picks_" + Title + ".jpg";
            OutputStreamWriter rez = new OutputStreamWriter(new FileOutputStream(rezfilename), "CP1251");
            rez.write("Code\tName\tArea%\r\n");

            sms("Файл: " + Title);
            sms("Code\tTime\tArea%\tName");

            ArrayList<ms> MS = ParseMS(files[iFile].toString());

            // The JPEG is written before the template rows are searched, and the chart panel is
            // replaced with this file's chart.
            ShowChart(MS, jpgfilename);



            double summ = 0; // сумма площадей всех веществ
            // Indexed like the template rows; row 0 is the header and rows with an empty code keep
            // an area of 0.
            double[] areas = new double[sbl.length];

            for (int iSBL = 1; iSBL < sbl.length; iSBL++) {
                // Template columns are code, name, retention time, window start, window end, and
                // the ion list.
                if (sbl[iSBL][0].length() > 0) {
                    String code = sbl[iSBL][0];
                    String name = sbl[iSBL][1];
                    double RT = Double.parseDouble(sbl[iSBL][2]);
                    double start = Double.parseDouble(sbl[iSBL][3]);
                    double end = Double.parseDouble(sbl[iSBL][4]);
                    // Items may be split by ';' or ','. Only the part before ':' is kept and then
                    // rounded, so "74:100; 87.2:50" becomes "74, 87".
                    sbl[iSBL][5] = sbl[iSBL][5].replace(';', ',');
                    String[] ions_list = sbl[iSBL][5].split(",");

                    String[] IONS = new String[ions_list.length];
                    for (int i = 0; i < ions_list.length; i++) {
                        String[] stmp = ions_list[i].split(":");
                        IONS[i] = stmp[0].trim();
                    }

                    // CINT turns an unreadable item into 0, which then requires channel 0 to be
                    // present.
                    String ions = String.valueOf(CINT(IONS[0]));
                    for (int i = 1; i < ions_list.length; i++) {
                        ions = ions.concat(", ").concat(String.valueOf(CINT(IONS[i])));
                    }

                    // FilterByIons rewrites the totals of the shared scan list. That is why each
                    // row recomputes them before its search, and why the apex raise from the
                    // previous row's search does not carry over.
                    ArrayList<ms> newMS = FilterByIons(MS, ions);


                    // The threshold is fixed at 1, so areas are unscaled, and the minimum area is
                    // 5.
                    ArrayList<PeakRez> picksTMP = SearchMS(newMS, 1, start, end, 5);
                    double area = 0;
                    for (int i = 0; i < picksTMP.size(); i++) {
                        if (picksTMP.get(i).area > area) {
                            area = picksTMP.get(i).area;
                        }
                    }
                    summ += area;
                    areas[iSBL] = area;
                }
            }

            for (int iSBL = 1; iSBL < sbl.length; iSBL++) {
                if (sbl[iSBL][0].length() > 0) {
                    String code = sbl[iSBL][0];
                    String name = sbl[iSBL][1];
                    double RT = Double.parseDouble(sbl[iSBL][2]);


                    // Shares are percents of the sum: areas of 30 and 10 print as 75 and 25. A
                    // decimal comma from the locale is turned into a dot, and a zero sum prints
                    // "0".
                    String pick_area = (summ > 0) ? myTm3.format(100 * areas[iSBL] / summ).replace(',', '.') : "0";
                    sms(code + "\t" + myTm3.format(RT) + "\t" + pick_area + "\t" + name);
                    rez.write(code + "\t" + name + "\t" + pick_area);



                    rez.write("\r\n");
                }
            }

            // Each file's writer is closed before the next file starts; an exception mid-file
            // leaves it open.
            rez.close();
            sms("");
            PB.setValue(iFile);

        }


        sms("");
        sms("", true);
        sms("Готово", true);
        sms("", true);
        PB.setVisible(false);

    }

    //================================================  Поиск по шаблону 
    private void MS_FindShablon1() throws IOException {
        // Like the filtered search, but each template row calls FindVitamin, which re-reads the
        // file. Ions are matched to within 0.1 rather than rounded, the minimum area is 30, and
        // raw areas are written instead of shares.
        Display.setText("");
        LoadProp(); // Загружаем настройки
        JFileChooser dialog = new JFileChooser(); // создаем диалог
        dialog.setMultiSelectionEnabled(true); // даем множественный выбор
        dialog.setCurrentDirectory(new File(props.getProperty("MS1_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("MS1_files", "MS1", "ms1");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = dialog.getSelectedFiles(); // Выбираем файлы
        props.setProperty("MS1_dir", dialog.getCurrentDirectory().toString()); // ДИРЕКТОРИЯ
        SaveProp(); // Запоминаем

        File SBL_FILE = new File(tSBL.getText());
        String[][] sbl = ReadFileArray(SBL_FILE, "\t");
        sms("Файл шаблона: " + tSBL.getText());
        sms("В шаблоне " + (sbl.length - 1) + " строк");
        sms("");

        DecimalFormat F = new DecimalFormat("###,###,###");
        DecimalFormat myTm2 = new DecimalFormat("##.##");
        DecimalFormat myTm3 = new DecimalFormat("##.###");


        // Запускаем полоску
        PB.setMinimum(0);
        PB.setValue(0);
        PB.setMaximum(files.length);
        PB.setVisible(true);

        for (int iFile = 0; iFile < files.length; iFile++) {

            String Title = mMSPFileName(mTNR(files[iFile].getName()));

            String rezfilename = props.getProperty("MS1_dir") + System.getProperty("file.separator") + "#_picks_" + Title + ".tab";
            OutputStreamWriter rez = new OutputStreamWriter(new FileOutputStream(rezfilename), "CP1251");
            rez.write("Code\tName\tArea\r\n");

            sms("Файл: " + Title);
            sms("code\tname\tarea");
            for (int iSBL = 1; iSBL < sbl.length; iSBL++) {
                if (sbl[iSBL][0].length() > 0) {
                    String code = sbl[iSBL][0];
                    String name = sbl[iSBL][1];
                    double RT = Double.parseDouble(sbl[iSBL][2]);
                    double start = Double.parseDouble(sbl[iSBL][3]);
                    double end = Double.parseDouble(sbl[iSBL][4]);
                    // Only ';' separates ions here; a comma-separated list stays one item, and the
                    // later number parse fails on it.
                    String[] ions_list = sbl[iSBL][5].split(";");

                    String[] IONS = new String[ions_list.length];
                    for (int i = 0; i < ions_list.length; i++) {
                        String[] stmp = ions_list[i].split(":");
                        IONS[i] = stmp[0].trim();
                    }

                    // Values are kept as typed, decimals included, so ParseMS can match 87.2 to
                    // within 0.1.
                    String ions = IONS[0];
                    for (int i = 1; i < ions_list.length; i++) {
                        ions = ions.concat(", ").concat(IONS[i]);
                    }

                    // The file is parsed again for every template row.
                    double area = FindVitamin(files[iFile].toString(), ions, start, end, 30);
                    sms(code + "\t" + name + "\t" + F.format(area));
                    // The file gets the area truncated to an int; the screen shows it with
                    // grouping separators.
                    rez.write(code + "\t" + name + "\t" + (int) area);

                    rez.write("\r\n");
                }
            }

            rez.close();


            PB.setValue(iFile);

        }


        sms("");
        sms("", true);
        sms("Готово", true);
        sms("", true);
        PB.setVisible(false);

    }

    /**
     * An empty filter keeps every ion of every scan.
     */
    private ArrayList<ms> ParseMS(String filename) throws IOException {
        // версия без фильтрации
        return ParseMS(filename, "");
    }

    /**
     * Reads the whole file and cuts it into scan blocks. Each block gives one entry: its retention
     * time, summed intensity, and an intensity array indexed by rounded m/z. With a filter, only
     * lines within 0.1 of a listed ion count, and a scan that lacks any listed ion is zeroed.
     */
    private ArrayList<ms> ParseMS(String filename, String sIon) throws IOException {
        ArrayList<ms> MS = new ArrayList<>();
        // Читаем все в одну строку
        File file = new File(filename);
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        int length = (int) file.length();
        byte[] contents = new byte[length];
        bis.read(contents);
        String tmp_text = new String(contents);

        // The text before the first separator is skipped because the loop starts at block 1.
        String[] blocks = tmp_text.split("S\t0\t0");
        String[] lines;
        String[] sstmp;

        int imz = 0; // текущий m/z
        double ivalue = 0; // текущая интенсивность 

        // An empty filter splits into one empty string, so dIONS has one entry; the inner loop
        // then runs once per line and adds each line exactly once.
        String[] sIONS = sIon.split(",");
        double[] dIONS = new double[sIONS.length];
        if (sIon.length() > 0) {
            for (int is = 0; is < sIONS.length; is++) {
                dIONS[is] = Double.parseDouble(sIONS[is].trim());
            }
        }

        for (int iblock = 1; iblock < blocks.length; iblock++) {
            lines = blocks[iblock].split("\n");
            // The second line of a block must contain "RTime" followed by the time; the trailing
            // carriage return is whitespace, which parseDouble ignores.
            sstmp = lines[1].split("RTime");
            double time = Double.parseDouble(sstmp[1]);

            // There are 1001 slots, so rounded m/z values above 1000 throw.
            double[] IONS_ish = new double[1000 + 1];
            double summ = 0;
            for (int i = 0; i < IONS_ish.length; i++) {
                IONS_ish[i] = 0;
            }

            boolean[] ionsYes = new boolean[dIONS.length];
            for (int is = 0; is < dIONS.length; is++) {
                ionsYes[is] = false;
            }


            // ==============================================================================
            for (int il = 5; il < lines.length; il++) {
                // Data starts on the sixth line of a block, one "m/z intensity" pair per line
                // separated by one space.
                sstmp = lines[il].split(" ");
                imz = CINT(sstmp[0]);
                double dimz = Double.parseDouble(sstmp[0].trim());
                ivalue = Double.parseDouble(sstmp[1]);
                for (int is = 0; is < dIONS.length; is++) {

                    // If two filter ions both lie within 0.1 of one line, that intensity is added
                    // twice.
                    if (sIon.length() == 0  || Math.abs(dimz - dIONS[is]) <= 0.1) { // Либо всё подряд, либо только по фильтру dIONS
                        IONS_ish[imz] += ivalue; // псевдо масс-спектр!
                        summ += ivalue;
                        ionsYes[is] = true;


                    }
                }

            }


// Проверим что в ionsYes true во всех позициях из dIONS
            boolean yes = true;
            // With filter "74, 87", a scan with 74.0 but no line near 87 is zeroed entirely.
            for (int is = 0; is < dIONS.length; is++) {
                if (ionsYes[is] == false) {
                    yes = false;
                }
            }

            // The scan is kept with zero total and intensities, so scan positions and times stay
            // aligned across the list.
            if (yes == false) {
                summ = 0;
                for (int i = 0; i < IONS_ish.length; i++) {
                    IONS_ish[i] = 0;
                }
            }

            // ======================================             
            // Записываем псевдо масс-спектр
            ms MStemp = new ms();
            MStemp.time = time;
            MStemp.value = summ;
            // ions is the very array filled above, while ions_ish is a separate copy; rescaling
            // ions later leaves the raw copy intact.
            MStemp.ions = IONS_ish;
            MStemp.ions_ish = IONS_ish.clone();
            MS.add(MStemp);
        }




        return MS;
    }

    /**
     * An empty file name only shows the chart.
     */
    private void ShowChart(ArrayList<ms> MS) throws IOException {
        ShowChart(MS, "");
    }

    /**
     * Plots channels 74+87 as "Saturated FA" in red and 79+67 as "Unsaturated FA" in blue from the
     * raw intensities, against retention time.
     */
    private void ShowChart(ArrayList<ms> MS, String FileName) throws IOException {

        XYSeries serieSaturated = new XYSeries("Saturated FA");
        XYSeries serieUnsaturated = new XYSeries("Unsaturated FA");
        for (int i = 0; i < MS.size(); i++) {
            serieSaturated.add(MS.get(i).time, MS.get(i).ions_ish[74] + MS.get(i).ions_ish[87]);
            serieUnsaturated.add(MS.get(i).time, MS.get(i).ions_ish[79] + MS.get(i).ions_ish[67]);
        }


        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(serieSaturated);
        dataset.addSeries(serieUnsaturated);
        JFreeChart mChart = ChartFactory.createXYLineChart("", "", "", dataset, PlotOrientation.VERTICAL, true, false, false);
        ChartPanel chartpanel = new ChartPanel(mChart);
        XYPlot plot = mChart.getXYPlot();
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

        renderer.setSeriesPaint(0, new Color(200, 00, 00));
        renderer.setSeriesStroke(0, new BasicStroke(1f));
        renderer.setSeriesShapesVisible(0, false);

        renderer.setSeriesPaint(1, new Color(00, 00, 200));
        renderer.setSeriesStroke(1, new BasicStroke(1f));
        renderer.setSeriesShapesVisible(1, false);


        panChart.validate();
        plot.setRenderer(renderer);

        // When a path is given, it also becomes the chart title, and the chart is saved as a
        // 900×400 JPEG.
        if (FileName.length() > 1) {
            mChart.setTitle(new TextTitle(FileName, new Font("Sans", Font.PLAIN, 12)));

            ChartUtilities.saveChartAsJPEG(new File(FileName), mChart, 900, 400);


        }
        // The previous chart is removed so that only the latest file's chart stays in the panel.
        panChart.removeAll();
        panChart.add(chartpanel, BorderLayout.CENTER);
        panChart.validate();
    }

    /**
     * Runs the same slope peak test on each m/z channel, then rescales every interior scan to a
     * 999 maximum and sets its total from the channels still present. It changes and returns the
     * given list.
     */
    private ArrayList<ms> CheckIonsPicks2(ArrayList<ms> MS) throws IOException {




        double porog = 0;
        // Channels 0 to 996 are tested; the last four slots are skipped. The list needs at least
        // two scans.
        for (int ion = 0; ion < MS.get(1).ions_ish.length - 4; ion++) {

            double min_value = 99999999;
            double max_value = 99999999;
            double summ = 0;
            double sred_value = 0;
            for (int i = 0; i < MS.size(); i++) {
                summ += MS.get(i).ions_ish[ion];
                if (MS.get(i).ions_ish[ion] < min_value) {
                    min_value = MS.get(i).ions_ish[ion];
                }
                if (MS.get(i).ions_ish[ion] > max_value) {
                    max_value = MS.get(i).ions_ish[ion];
                }
            }

            sred_value = summ / MS.size();
            // Порог не задан -- вычисляем по текущему потоку
            if (porog == 0) {
                // porog lives outside the loop, so the first channel giving a non-zero threshold
                // sets it for every later channel.
                porog = (sred_value - min_value) / 40;
            }

            //  Порог идентификации пика (если наклон больше, то добавляем пик)
            double porog_ident = porog > 20 ? porog : 20;


            //   dxdx = (X(I + 2) + X(I + 1) - X(I - 1) - X(I - 2)) / 2
            double[] slope = new double[MS.size()];
            for (int i = 10; i < MS.size() - 10; i++) {
                slope[i] = ((MS.get(i + 2).ions_ish[ion] + MS.get(i + 1).ions_ish[ion]) / 2 - (MS.get(i - 1).ions_ish[ion] + MS.get(i - 2).ions_ish[ion]) / 2);
            }
            for (int i = 10; i < slope.length - 10; i++) {
                slope[i] = (slope[i - 1] + slope[i] + slope[i + 1]) / 3;
            }


            // The window, slope and threshold rules are the same as in SearchMS, applied to one
            // channel's raw intensities.
            for (int i = 10; i < slope.length - 10; i++) {
                boolean max = true;
                for (int ii = i - 4; ii < i + 4; ii++) {
                    if (i != ii) {
                        if (MS.get(i).ions_ish[ion] < MS.get(ii).ions_ish[ion]) {
                            max = false;
                        }

                    }
                }
                if (max && (slope[i - 2] > porog_ident || slope[i - 1] > porog_ident) && (slope[i + 1] < -1 * porog_ident || slope[i + 2] < -1 * porog_ident)) {


                    // ions starts equal to ions_ish from ParseMS, so on fresh data these copies
                    // leave it unchanged; they matter only if ions was altered earlier.
                    MS.get(i).ions[ion] = MS.get(i).ions_ish[ion];//местный максимум значит
                    MS.get(i - 1).ions[ion] = MS.get(i - 1).ions_ish[ion];
                    MS.get(i - 2).ions[ion] = MS.get(i - 2).ions_ish[ion];
                    MS.get(i + 1).ions[ion] = MS.get(i + 1).ions_ish[ion];
                    MS.get(i + 2).ions[ion] = MS.get(i + 2).ions_ish[ion];
                }
            }

        }

        // Нормируем
        for (int i = 5; i < MS.size() - 5; i++) {
            // Only scans 5 to size-6 are rescaled, and the five scans at each end keep their
            // original values.
            double max = -9999;
            for (int q = 0; q < MS.get(i).ions.length; q++) {
                if (MS.get(i).ions[q] > max) {
                    max = MS.get(i).ions[q];
                }
            }
            for (int q = 0; q < MS.get(i).ions.length; q++) {
                if (max > 0) {
                    MS.get(i).ions[q] = (999 * MS.get(i).ions[q] / max);
                }
            }

            // The total becomes the raw intensity summed over channels whose scaled value is
            // positive.
            MS.get(i).value = 0;

            for (int q = 0; q < MS.get(i).ions.length; q++) {
                if (MS.get(i).ions[q] > 0) {
                    MS.get(i).value += MS.get(i).ions_ish[q];
                }
            }
        }

        return MS;
    }

    /**
     * Keeps an ion in a scan only where it is a local high over three scans each side, then
     * rescales and sums as CheckIonsPicks2 does.
     */
    private ArrayList<ms> CheckIonsPicks_old(ArrayList<ms> MS) throws IOException {


        DecimalFormat myTm2 = new DecimalFormat("##.###");


        for (int i = 5; i < MS.size() - 5; i++) {

            double[] IONS_picks = new double[MS.get(0).ions.length];

            for (int ii = 0; ii < MS.get(i).ions.length; ii++) {

                // А теперь проверяем является ли максимумом или нет
                if (i > 3 && i < MS.size() - 3) {
                    // Inside the loop range the i > 3 test always holds, and each ion is first
                    // copied back from the raw data.
                    double curr = MS.get(i).ions_ish[ii];
                    MS.get(i).ions[ii] = curr;

                    int higher = 0;
                    if (MS.get(i - 3).ions_ish[ii] > curr) {
                        higher += 1;
                    }
                    if (MS.get(i - 2).ions_ish[ii] > curr) {
                        higher += 1;
                    }
                    if (MS.get(i - 1).ions_ish[ii] > curr) {
                        higher += 1;
                    }
                    if (MS.get(i + 1).ions_ish[ii] > curr) {
                        higher += 1;
                    }
                    if (MS.get(i + 2).ions_ish[ii] > curr) {
                        higher += 1;
                    }
                    if (MS.get(i + 3).ions_ish[ii] > curr) {
                        higher += 1;
                    }

                    // With values 5, 9, 4, [6], 3, 8, 7 around the scan, four neighbours are
                    // higher, so the ion is set to 0; two or fewer higher neighbours keep it.
                    if (higher > 2) {
                        MS.get(i).ions[ii] = 0;
                    }

                }
            }

        }


        // Нормируем
        for (int i = 5; i < MS.size() - 5; i++) {
            double max = -9999;
            for (int q = 0; q < MS.get(i).ions.length; q++) {
                if (MS.get(i).ions[q] > max) {
                    max = MS.get(i).ions[q];
                }
            }
            for (int q = 0; q < MS.get(i).ions.length; q++) {
                if (max > 0) {
                    MS.get(i).ions[q] = (999 * MS.get(i).ions[q] / max);
                }
            }

            MS.get(i).value = 0;


            for (int q = 0; q < MS.get(i).ions.length; q++) {

                // Unlike CheckIonsPicks2, the total here sums every raw channel, including those
                // just zeroed.
                MS.get(i).value += MS.get(i).ions_ish[q];
            }
        }

        return MS;
    }

    /**
     * Replaces each scan's total with the sum of the listed ions. It changes and returns the same
     * list.
     */
    private ArrayList<ms> FilterByIons(ArrayList<ms> MS, String selected) throws IOException {
        //Фильтруем масс-спектры по ионам!
        for (int iMS = 0; iMS < MS.size(); iMS++) {
            // Every total is reset first, so scans outside the range below stay 0 in the filtered
            // branch.
            MS.get(iMS).value = 0;
        }

        if (selected == "all") {
            for (int iMS = 0; iMS < MS.size(); iMS++) {
                for (int i = 0; i < MS.get(iMS).ions_ish.length; i++) {
                    MS.get(iMS).value += MS.get(iMS).ions_ish[i];
                }
            }
        } else {
            String[] sstmp = selected.split(",");
            int[] ions = new int[sstmp.length];
            boolean[] ionsYES = new boolean[sstmp.length];


            for (int i = 0; i < sstmp.length; i++) {
                // Items are trimmed and rounded by CINT; "87.2" becomes 87.
                ions[i] = CINT(sstmp[i].trim());
            }

            // The first and last five scans are skipped, so their totals stay 0.
            for (int iMS = 5; iMS < MS.size() - 5; iMS++) {

                double dtmp = 0;

                for (int i = 0; i < sstmp.length; i++) {
                    ionsYES[i] = false;
                }

                for (int i = 0; i < ions.length; i++) {
                    // Reads ions, not ions_ish. With list "74, 87", ions[74]=500 and ions[87]=0
                    // give a total of 0; a duplicated ion is counted twice.
                    dtmp += MS.get(iMS).ions[ions[i]];
                    if (MS.get(iMS).ions[ions[i]] > 0) {
                        ionsYES[i] = true;
                    }
                }

                //Проверим что все true
                boolean yes = true;
                for (int i = 0; i < ions.length; i++) {
                    if (ionsYES[i] == false) {
                        yes = false;
                    }
                }
                // The total is kept only if every listed ion is positive in this scan.
                if (yes) {
                    MS.get(iMS).value = dtmp;
                }
            }
        }
        return MS;
    }

    /**
     * Creates the widgets and wires each button to its handler. The layout stacks, top to bottom:
     * the template row, the four search buttons, the two network rows, the output pane, a
     * 192-pixel chart panel, and the progress bar with the two checkboxes.
     */
    private void initComponents() {

        chkDebug = new JCheckBox();
        PB = new JProgressBar();
        jsp = new JScrollPane();
        Display = new JTextPane();
        lblSBL = new JLabel();
        tSBL = new JTextField();
        btnSelectSBL = new JButton();
        chkSmsOFF = new JCheckBox();
        btnFindShablons1 = new JButton();
        btnFindShablonFilterIons = new JButton();
        btnUnionTab = new JButton();
        btnShennon = new JButton();
        btnANN1 = new JButton();
        btnAnn2_tab = new JButton();
        panChart = new JPanel();
        AnnSelect1 = new JButton();
        AnnSelect2 = new JButton();
        FileAnn1 = new JLabel();
        FileAnn2 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("BelreNix");

        chkDebug.setText("Отладка");
        chkDebug.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkDebugActionPerformed(evt);
            }
        });

        jsp.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jsp.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 12));

        Display.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 12));
        Display.setText("BelreNix 2.0\nНаучная лаборатория «Образец»");
        jsp.setViewportView(Display);

        lblSBL.setText("Файл с шаблоном поиска");

        tSBL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tSBLActionPerformed(evt);
            }
        });

        btnSelectSBL.setText("Выбрать");
        btnSelectSBL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectSBLActionPerformed(evt);
            }
        });

        chkSmsOFF.setText("Отключить вывод");

        btnFindShablons1.setText("Поиск по шаблону (с десятыми)");
        btnFindShablons1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFindShablons1ActionPerformed(evt);
            }
        });

        btnFindShablonFilterIons.setText("Поиск по шаблону");
        btnFindShablonFilterIons.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFindShablonFilterIonsActionPerformed(evt);
            }
        });

        btnUnionTab.setText("Собрать tab-файлы");
        btnUnionTab.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnionTabActionPerformed(evt);
            }
        });

        btnShennon.setText("Индекс Шеннона по ЖК");
        btnShennon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShennonActionPerformed(evt);
            }
        });

        btnANN1.setText("Иск. нейронная сеть 1 (.ms1)");
        btnANN1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnANN1ActionPerformed(evt);
            }
        });

        btnAnn2_tab.setText("Иск. нейронная сеть 2 (.tab)");
        btnAnn2_tab.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAnn2_tabActionPerformed(evt);
            }
        });

        panChart.setBackground(new java.awt.Color(204, 204, 204));
        panChart.setLayout(new java.awt.BorderLayout());

        AnnSelect1.setText("Выбрать сеть");
        AnnSelect1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AnnSelect1ActionPerformed(evt);
            }
        });

        AnnSelect2.setText("Выбрать сеть");
        AnnSelect2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AnnSelect2ActionPerformed(evt);
            }
        });

        FileAnn1.setText("Выберите искусственную нейронную сеть");

        FileAnn2.setText("Выберите искусственную нейронную сеть");

        // GroupLayout needs every component in both the horizontal and the vertical group; a
        // widget added to only one fails at layout time.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panChart, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblSBL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tSBL)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnSelectSBL))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(PB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(chkSmsOFF)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(chkDebug))
                    .addComponent(jsp)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnANN1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(AnnSelect1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(FileAnn1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnAnn2_tab)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(AnnSelect2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(FileAnn2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnFindShablonFilterIons)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnFindShablons1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnUnionTab)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnShennon)
                        .addGap(0, 187, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSBL)
                    .addComponent(tSBL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelectSBL))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnFindShablons1)
                    .addComponent(btnFindShablonFilterIons)
                    .addComponent(btnUnionTab)
                    .addComponent(btnShennon))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnANN1)
                    .addComponent(AnnSelect1)
                    .addComponent(FileAnn1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnAnn2_tab)
                    .addComponent(AnnSelect2)
                    .addComponent(FileAnn2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jsp, GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panChart, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(PB, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(chkDebug)
                        .addComponent(chkSmsOFF)))
                .addContainerGap())
        );

        pack();
    }                     

    /**
     * The debug box needs no action; handlers read its state when a job starts.
     */
    private void chkDebugActionPerformed(java.awt.event.ActionEvent evt) {                                         
    }                                        

    private void tSBLActionPerformed(java.awt.event.ActionEvent evt) {                                     
    }                                    

    /**
     * Picks a template file from the last template directory and stores both the file and its
     * directory in the settings file.
     */
    private void btnSelectSBLActionPerformed(java.awt.event.ActionEvent evt) {                                         
        // Выбираем файл с шаблоном
        try {
            LoadProp();
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }

        JFileChooser dialog = new JFileChooser();
        dialog.setCurrentDirectory(new File(props.getProperty("SBL_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("sbl files", "sbl", "SBL");
        dialog.setFileFilter(filter);


        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File file = dialog.getSelectedFile();
        // The text field is what the search jobs read, so it is set along with the stored setting.
        tSBL.setText(file.toString());
        props.setProperty("SBL_file", file.toString());
        props.setProperty("SBL_dir", dialog.getCurrentDirectory().toString());
        try {
            SaveProp();
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }

    }                                        

    /**
     * In debug mode the job runs on the event thread, so the window freezes until it ends and
     * errors are only logged.
     */
    private void btnFindShablons1ActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        // Поиск по шаблону -- в режиме отладки выполняется без фонового потока
        if (chkDebug.isSelected()) {
            try {
                MS_FindShablon1();
            } catch (IOException ex) {
                Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // Otherwise the job runs in the background, and done() is called on the event thread,
            // where WorkerDone reports any exception.
            SwingWorker worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    MS_FindShablon1();
                    return null;

                }

                @Override
                protected void done() {
                    WorkerDone(this);
                }
            };
            worker.execute();
        }
    }

    private void btnFindShablonFilterIonsActionPerformed(java.awt.event.ActionEvent evt) {                                         
       // The same debug-or-background choice applies to the filtered template search.
       if (chkDebug.isSelected()) {
            try {
                MS_FindShablonFilterIons();
            } catch (IOException ex) {
                Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            SwingWorker worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    MS_FindShablonFilterIons();
                    return null;

                }

                @Override
                protected void done() {
                    WorkerDone(this);
                }
            };
            worker.execute();
        }   
    }

    private void btnUnionTabActionPerformed(java.awt.event.ActionEvent evt) {                                            
        // Собираем tab-файлы
        try {
            // Always runs on the event thread, with no debug check.
            UnionTab();
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }
    }                                           

    private void btnShennonActionPerformed(java.awt.event.ActionEvent evt) {                                           
       // The same choice applies to the Shannon index job.
       if (chkDebug.isSelected()) {
            try {
                Shennon();
            } catch (IOException ex) {
                Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            SwingWorker worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    Shennon();
                    return null;

                }

                @Override
                protected void done() {
                    WorkerDone(this);
                }
            };
            worker.execute();
        }            
    }

    private void btnAnn2_tabActionPerformed(java.awt.event.ActionEvent evt) {                                            
       // The same choice applies to the tab-file network job.
       if (chkDebug.isSelected()) {
            try {
                ANN2_tab();
            } catch (IOException ex) {
                Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            SwingWorker worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    ANN2_tab();
                    return null;

                }

                @Override
                protected void done() {
                    WorkerDone(this);
                }
            };
            worker.execute();
        }
    }

    private void btnANN1ActionPerformed(java.awt.event.ActionEvent evt) {                                        
        // The same choice applies to the .ms1 network job.
        if (chkDebug.isSelected()) {
            try {
                ANN1();
            } catch (IOException ex) {
                Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            SwingWorker worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    ANN1();
                    return null;

                }

                @Override
                protected void done() {
                    WorkerDone(this);
                }
            };
            worker.execute();
        }
    }
    
    /**
     * Lets the user choose the first network file, opening in the folder of the current one, and
     * saves the choice.
     */
    private void AnnSelect1ActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        try {
            LoadProp(); // Загружаем настройки
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }

        JFileChooser dialog = new JFileChooser(); // создаем диалог
        
        // A missing setting or a path with no parent makes the File constructor throw; the empty
        // catch leaves the dialog in its default folder.
        try {File tmpF = new File(props.getProperty("ANN1")); dialog.setCurrentDirectory(new File(tmpF.getParent() )); } 
        catch (Exception e) {}

        FileNameExtensionFilter filter = new FileNameExtensionFilter("ann files", "ann");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = dialog.getSelectedFile();
            // The path is stored in the settings and shown in the label; ANN1 reads the setting,
            // not the label.
            props.setProperty("ANN1", file.toString());
        FileAnn1.setText(props.getProperty("ANN1"));
        
        
        try {
            SaveProp();
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }   
    }                                                

    /**
     * The same as above, but for the second network and its ANN2 setting.
     */
    private void AnnSelect2ActionPerformed(java.awt.event.ActionEvent evt) {                                                 
        try {
            LoadProp(); // Загружаем настройки
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }

        JFileChooser dialog = new JFileChooser(); // создаем диалог
        try {File tmpF = new File(props.getProperty("ANN2")); dialog.setCurrentDirectory(new File(tmpF.getParent() )); } catch (Exception e) {}
        FileNameExtensionFilter filter = new FileNameExtensionFilter("ann files", "ann");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = dialog.getSelectedFile();
            props.setProperty("ANN2", file.toString());
        FileAnn2.setText(props.getProperty("ANN2"));
        
        
        try {
            SaveProp();
        } catch (IOException ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
        }                     
    }

    /**
     * Uses the Nimbus look and feel when it is installed; any failure is logged and the default
     * look stays.
     */
    public static void main(String args[]) {

        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(frmChromat.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(frmChromat.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(frmChromat.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(frmChromat.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        // The frame is built on the event thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new frmChromat().setVisible(true);
            }
        });
    }

    /**
     * Rounds half up: "74.5" gives 75 and "-0.5" gives 0; any unreadable text, null included,
     * gives 0.
     */
    private int CINT(String xVal) {
        try {
            return (int) Math.round(Double.parseDouble(xVal));
        } catch (Exception ex) {
            return 0;
        }
    }

    //================================================ Чтение в массив файла TAB с кирилличками
    String[][] ReadFileArray(File FILE, String delim) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        // Decodes the file as CP1251 and returns a grid whose width is set by the first line;
        // shorter lines are padded with "" and longer ones cut.
        String tmp_text = "";
        int length = (int) FILE.length();
        if (length != 0) {
            char[] cbuf = new char[length];
            // FILE Reading with correct cyrillic
            InputStreamReader isr = new InputStreamReader(new FileInputStream(FILE), "CP1251"); // Windows-1251
            int read = isr.read(cbuf);
            tmp_text = new String(cbuf, 0, read);
        }
        // Carriage returns are removed so that CRLF files split cleanly on "\n".
        tmp_text = tmp_text.replace("\r", "");
        String[] lines = tmp_text.split("\n");
        // A fixed 100000×100 staging grid, so more rows or columns throw.
        String[][] rez = new String[100000][100];
        int rr = 0, cc = -1;

        for (int i = 0; i < lines.length; i++) {
            String[] cells = lines[i].split(delim);
            if (i == 0) {
                cc = cells.length;
            }
            for (int ii = 0; ii < cc; ii++) {
                // With a three-column header, the line "a\tb" gives "a", "b", "". split drops
                // trailing empty fields, so "a\t\t" is padded the same way.
                rez[rr][ii] = ii < cells.length ? cells[ii] : "";
            }
            rr++;
        }
        String[][] out = new String[rr][cc];
        // The row and column counts are printed to the console on every read.
        System.out.println();
        System.out.println("rr=" + rr);
        System.out.println("cc=" + cc);
        for (int i = 0; i < rr; i++) {
            for (int ii = 0; ii < cc; ii++) {
                out[i][ii] = rez[i][ii];
            }
        }
        return out;
    }

    /**
     * Ordinary output, which the "switch off output" checkbox suppresses.
     */
    void sms(String sms) {
        sms(sms, false);

    }

    void sms(String sms, boolean Important) {
        // Equivalent to: important, or output not switched off.
        if (Important || (chkSmsOFF.isSelected() == false && Important == false)) {
            // The whole pane text is replaced on each call, so the cost grows with the output; the
            // caret is then moved to the end to keep the last line in view.
            Display.setText(Display.getText() + "\r\n" + sms);
            Display.setCaretPosition(Display.getDocument().getLength());
            System.out.println(sms);
        }

    }

    // Ошибка фоновой задачи: выводим её и убираем полоску
    void WorkerDone(SwingWorker worker) {
        // get() rethrows a background exception wrapped in ExecutionException; on success nothing
        // happens here.
        try {
            worker.get();
        } catch (Exception ex) {
            Logger.getLogger(frmChromat.class.getName()).log(Level.SEVERE, null, ex);
            // The cause is the job's own exception, which is printed as important so that it shows
            // even when output is switched off.
            sms("ERROR: " + ex.getCause(), true);
            PB.setVisible(false);
        }
    }

    //================================================  Собираем tab-файлы
    public void UnionTab() throws IOException {
        // Merges many tab files into one table: one row per code from column 0, one column per
        // file, holding the column 2 values. The table is written as "!!_List_Picks.tab" in the
        // chosen folder.
        String sDirSeparator = System.getProperty("file.separator");

        LoadProp(); // Загружаем настройки

        JFileChooser dialog = new JFileChooser(); // создаем диалог
        dialog.setMultiSelectionEnabled(true); // даем множественный выбор
        dialog.setCurrentDirectory(new File(props.getProperty("MS1_dir")));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("tab files", "tab");
        dialog.setFileFilter(filter);
        if (dialog.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = dialog.getSelectedFiles(); // Выбираем файлы
        props.setProperty("MS1_dir", dialog.getCurrentDirectory().toString()); // ДИРЕКТОРИЯ
        SaveProp(); // Запоминаем

        // Названия колонок по именам файлов
        String[] Names = new String[files.length];
        for (int iFile = 0; iFile < files.length; iFile++) {
            Names[iFile] = TabFileName(files[iFile].getName());
        }

        // Room for 2000 distinct codes; more throws.
        double data[][] = new double[2000][files.length]; //площадь каждого пика
        String[][] ndata = new String[2000][2];
        int CountData = -1;

        // Читаем все tab - файлы
        for (int iFile = 0; iFile < files.length; iFile++) {
            System.out.print(files[iFile].toString());
            String[][] sdata = ReadFileArray(files[iFile], "\t");

            for (int i = 1; i < sdata.length; i++) {
                if (sdata[i][0].length() > 0) {
                    int found = -1;
                    // Linear search over the codes seen so far; when a code is found twice, the
                    // later index wins.
                    for (int d = 0; d <= CountData; d++) {
                        if (ndata[d][0].equals(sdata[i][0])) {
                            found = d;
                        }
                    }
                    if (found == -1) {
                        CountData++;
                        found = CountData;
                    }
                    ndata[found][0] = sdata[i][0];
                    ndata[found][1] = sdata[i][1]; //название
                    // Spaces are removed before parsing, so "1 500" reads as 1500, and a code
                    // repeated within one file is summed. File A with X=10 and file B with X=5 and
                    // Y=3 give the rows X: 10, 5 and Y: 0, 3.
                    data[found][iFile] += Double.parseDouble(sdata[i][2].replace(" ", ""));
                }
            }
            System.out.println(" - done");
        }
        // CountData held the last used index; one is added to get the row count.
        CountData++;
        // печать
        String rez_file = props.getProperty("MS1_dir") + sDirSeparator + "!!_List_Picks.tab";
        OutputStreamWriter rez_csv = new OutputStreamWriter(new FileOutputStream(rez_file), "CP1251");


        // Two empty header cells sit over the code and name columns.
        rez_csv.write("\t\t");
        for (int iFile = 0; iFile < files.length; iFile++) {
            rez_csv.write(Names[iFile] + "\t");
        }
        rez_csv.write("\r\n");

        for (int d = 0; d < CountData; d++) {
            rez_csv.write(ndata[d][0] + "\t" + ndata[d][1] + "\t");
            for (int iFile = 0; iFile < files.length; iFile++) {
                // Values are written with Java's default double text, so 10 becomes "10.0".
                rez_csv.write(data[d][iFile] + "\t");
            }
            rez_csv.write("\r\n");
        }
        rez_csv.write("\r\n");

        rez_csv.flush();
        rez_csv.close();



        sms("");
        sms("", true);
        sms("Готово", true);
        sms("", true);
        PB.setVisible(false);

    }

    /**
     * Strips the .msp and .tab endings and the "#_picks_" prefix, and turns spaces into
     * underscores. The patterns are regular expressions. "run 1.ms1" gives "run_1.ms1".
     */
    String mMSPFileName(String txt) {
        String rez = txt.replaceAll(".msp", "");
        rez = rez.replaceAll(".MSP", "");
        rez = rez.replaceAll(" ", "_");
        rez = rez.replaceAll("#_picks_", "");
        rez = rez.replaceAll(".tab", "");
        return mTNR(rez);
    }

    /**
     * Strips the .ms1 ending and turns spaces into underscores.
     */
    String mMS1FileName(String txt) {
        String rez = txt.replaceAll(".ms1", "");
        rez = rez.replaceAll(".MS1", "");
        rez = rez.replaceAll(" ", "_");
        return mTNR(rez);
    }

    /**
     * Used for the merged file's column headers: "#_picks_run_1.ms1.tab" gives "run_1.ms1".
     */
    String TabFileName(String txt) {
        String rez = txt.replaceAll(".tab", "");
        rez = rez.replaceAll(".TAB", "");
        rez = rez.replaceAll("#_picks_", "");
        rez = rez.replaceAll(" ", "_");
        return mTNR(rez);
    }

    /**
     * Removes carriage returns, line feeds, tabs and NUL characters.
     */
    public static String mTNR(String txt) {
        txt = txt.replaceAll("\r", "");
        txt = txt.replaceAll("\n", "");
        txt = txt.replaceAll("\t", "");
        txt = txt.replaceAll("\0", "");
        return txt;

    }

    /**
     * Reads ChromatAnalyzer.ini from the working directory. If reading fails, it writes a file of
     * empty defaults and puts those defaults into props.
     */
    void LoadProp() throws FileNotFoundException, IOException {
        String sFileName = "ChromatAnalyzer.ini";
        String sDirSeparator = System.getProperty("file.separator");
        File currentDir = new File(".");
        // The path depends on the working directory at launch, not on where the program is
        // installed.
        String sFilePath = currentDir.getCanonicalPath() + sDirSeparator + sFileName;

        try {
            InputStream is = new FileInputStream(sFilePath);
            props.load(is);
            is.close();
        } catch (IOException ex) {
            // These defaults also overwrite keys already held in memory.
            OutputStream os = new FileOutputStream(sFilePath);

            props.setProperty("SBL_file", ""); // файл с шаблоном
            props.setProperty("SBL_dir", ""); //  каталог шаблонов
            props.setProperty("MS1_files_dir", "");
            props.setProperty("MS1_dir", ""); //  каталог файлов ms1
            props.setProperty("tab_files_dir", "");
            props.setProperty("tab_dir", ""); //  каталог файлов tab
            props.setProperty("ANN1", ""); //  файл c НС
            props.setProperty("ANN2", ""); //  файл c НС
            props.setProperty("tab_dir", ""); //  каталог файлов tab
            props.store(os, null);
            os.close();
        }
    }

    /**
     * Overwrites the settings file with every key now in props.
     */
    void SaveProp() throws FileNotFoundException, IOException {
        String sFileName = "ChromatAnalyzer.ini";
        String sDirSeparator = System.getProperty("file.separator");
        File currentDir = new File(".");
        String sFilePath = currentDir.getCanonicalPath() + sDirSeparator + sFileName;

        OutputStream os = new FileOutputStream(sFilePath);
        props.store(os, null);
        os.close();

    }

    private javax.swing.JButton AnnSelect1;
    private javax.swing.JButton AnnSelect2;
    private javax.swing.JTextPane Display;
    private javax.swing.JLabel FileAnn1;
    private javax.swing.JLabel FileAnn2;
    private javax.swing.JProgressBar PB;
    private javax.swing.JButton btnANN1;
    private javax.swing.JButton btnAnn2_tab;
    private javax.swing.JButton btnFindShablons1;
    private javax.swing.JButton btnShennon;
    private javax.swing.JButton btnUnionTab;
    private javax.swing.JCheckBox chkDebug;
    private javax.swing.JCheckBox chkSmsOFF;
    private javax.swing.JButton btnFindShablonFilterIons;
    private javax.swing.JButton btnSelectSBL;
    private javax.swing.JLabel lblSBL;
    private javax.swing.JScrollPane jsp;
    private javax.swing.JPanel panChart;
    private javax.swing.JTextField tSBL;
}
