/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.parser;

import leap.lang.Strings;
import leap.lang.convert.StringParsable;

/**
 * Parses an entity's gens: the names of the operations generated for it (create, update, delete,
 * find, query, calc), comma or space separated.
 */
public class GensParser {

    /**
     * The declared operations; a declared one is generated.
     */
    public static class Gens implements StringParsable {
        protected boolean create;
        protected boolean update;
        protected boolean delete;
        protected boolean find;
        protected boolean query;
        protected boolean calc;

        @Override
        public void parseString(String s) {
            for (String name : Strings.splitCommaOrWhitespaces(s)) {
                switch (name.toLowerCase()) {
                    case "create": create = true; break;
                    case "update": update = true; break;
                    case "delete": delete = true; break;
                    case "find":   find   = true; break;
                    case "query":  query  = true; break;
                    case "calc":   calc   = true; break;
                    default: throw new IllegalStateException("Invalid gen '" + name + "' in '" + s + "'");
                }
            }
        }

        public boolean isCreateDeclared() {
            return create;
        }

        public void setCreate(boolean create) {
            this.create = create;
        }

        public boolean isUpdateDeclared() {
            return update;
        }

        public void setUpdate(boolean update) {
            this.update = update;
        }

        public boolean isDeletedDeclared() {
            return delete;
        }

        public void setDelete(boolean delete) {
            this.delete = delete;
        }

        public boolean isFindDeclared() {
            return find;
        }

        public void setFind(boolean find) {
            this.find = find;
        }

        public boolean isQueryDeclared() {
            return query;
        }

        public void setQuery(boolean query) {
            this.query = query;
        }

        public boolean isCalcDeclared() {
            return calc;
        }

        public void setCalc(boolean calc) {
            this.calc = calc;
        }
    }
}
