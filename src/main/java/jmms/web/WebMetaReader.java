/*
 * Turns each JSON or YAML file under the source's pages directory into a page entry in the API's
 * web metadata, with the page's path taken from the file's location.
 */
package jmms.web;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaPage;
import jmms.core.model.ui.UIPage;
import jmms.core.parser.PathDefParser;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;
import jmms.engine.reader.AbstractReader;

import leap.lang.resource.Resource;

public class WebMetaReader extends AbstractReader implements MetaReader {

    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {

        readPages(source, context, api);

    }

    protected void readPages(MetaSource source, Context context, MetaApi api) {

        for (MetaResource mr : source.getDirFiles("pages")) {

            Resource resource = mr.getReal();

            // Files of any other type in the directory are skipped silently.
            if (!Utils.isJsonOrYaml(resource)) continue;

            // A file that decodes to nothing still yields a page, backed by an empty UIPage, so
            // its path is registered anyway.
            UIPage ui = decodeMapAndConvert(resource, UIPage.class);
            if (null == ui) {
                ui = new UIPage();
            }

            MetaPage page = new MetaPage(ui);
            withSource(page, resource);

            // PathDefParser derives the path from the resource and the pages directory name, not
            // from the decoded content.
            PathDefParser.PathDef pd = PathDefParser.parse(mr, "pages");

            page.setPath(pd.path);

            api.mustGetWeb().addPage(page);
        }

    }

}
