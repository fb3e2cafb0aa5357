package kd.epm.epbs.business.bd.manage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The platform's part for the base-data tasks: the page that starts a task, the task's input, and the files the
 * user uploads and downloads.
 */
public final class TaskTestData {
    private TaskTestData() {
    }

    /** The task's input as the manage form hands it to ManageHelper.handleDysData. */
    public static String input(DynamicObject object, String type, ModelEntryGrid grid, String url) {
        DivisionBaseDataInput input = new DivisionBaseDataInput();
        input.setId(object.getString("id"));
        input.setType(type);
        input.setFileName(object.getString("number") + ".xlsx");
        input.setUrl(url);
        input.setModelEntryGrid(grid);
        DivisionBaseDataTaskInput taskInput = new DivisionBaseDataTaskInput();
        taskInput.setInput(input);
        // The task reads its input as this JSON string: an input wrapped in a task input.
        return JSON.toJSONString(taskInput);
    }

    /** Starts the task from a page, as the manage form does; what its close call-back returned. */
    public static Object start(String taskClass, String input) {
        FormView page = new FormView("epbs_basedataobject", UUID.randomUUID().toString(), null);
        // A one-element array lets the anonymous plugin write the result. It is read right after
        // handleDysData returns, so start gives null unless the close call-back has already run by
        // then.
        Object[] returned = new Object[1];
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned[0] = e.getReturnData();
            }
        };
        // TASKEXPORTCLOSEBACK names the close call-back. run passes what that call-back returned
        // on to taskCallBack.
        ManageHelper.handleDysData(plugin, page, input, taskClass, "base data", ManageHelper.TASKEXPORTCLOSEBACK);
        return returned[0];
    }

    /** Runs the task as start does and reads its result from what the close call-back returned. */
    public static DivisionBaseDataTaskResult run(String taskClass, String input) {
        return ManageHelper.taskCallBack(start(taskClass, input));
    }

    /** The workbook the user downloads from the URL. */
    public static Workbook download(String url) {
        // The URL is the key in the temp-file cache. The stream is closed whatever happens, and an
        // IOException is rethrown unchecked so that tests need not declare it.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return WorkbookFactory.create(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of the sheet's row, cell by cell up to its last cell. */
    public static List<String> cells(Sheet sheet, int r) {
        // The row must exist, or this throws a NullPointerException.
        Row row = sheet.getRow(r);
        List<String> values = new ArrayList<>();
        // getLastCellNum is one past the last cell index, so the loop stops at the last cell. A
        // gap cell formats as an empty string.
        for (int c = 0; c < row.getLastCellNum(); c++) {
            values.add(new DataFormatter().formatCellValue(row.getCell(c)));
        }
        return values;
    }

    /** Uploads the workbook; its URL. */
    public static String upload(Workbook wb, String fileName) {
        // The workbook is written to memory first, because the cache takes an input stream.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 60);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
