// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
@XmlSchema(namespace = "http://www.hp.com/schemas/imaging/OXPd/domain/statistics")
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlSchema;
