/*
 * Empty type between BaseObject and ResultUploader; it adds no members.
 */
package pl.syrato.ispeedtest.engine;

class ResultBase extends BaseObject {

}
